/**
 * A ball of the queue that waits at the bottom of the board: pixel position and colour index.
 */
class Ball {

   int x;
   int y;
   int color;

   public Ball( int x, int y, int color ) {
      this.x = x;
      this.y = y;
      this.color = color;
   }
}
