/**
 * Queues cells in a buffer of fixed size that the caller owns. next() walks the queued cells in
 * order from the last rewind(), then gives null.
 */
class CellQueue {

   Cell[] cells;
   int count;
   int position;

   public CellQueue( Cell[] cells ) {
      this.cells = cells;
   }

   public void clear() {
      count = 0;
      position = 0;
   }

   public void add( Cell cell ) {
      cells[count++] = cell;
   }

   public int size() {
      return count;
   }

   public void rewind() {
      position = 0;
   }

   public Cell next() {
      if ( position < count ) {
         return cells[position++];
      }
      return null;
   }
}
