/**
 * A grid position, as queued by GameScreen's group search.
 */
class Cell {

   int col;
   int row;

   public Cell( int col, int row ) {
      this.col = col;
      this.row = row;
   }
}
