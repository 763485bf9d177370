/**
 * A ball in flight. x and y are pixels; speed and moves count 1/256 pixel, kept in fixedX and
 * fixedY. Pieces rise, so fall() moves a piece up by its speed.
 */
class Piece {

   int x;
   int y;
   int color;
   int speed;
   boolean placed;
   int prevX;
   int prevY;
   private int fixedX;
   private int fixedY;

   public Piece( int x, int y, int speed, int color ) {
      this.speed = speed;
      this.color = color;
      this.x = x;
      this.y = y;
      fixedX = x << 8;
      fixedY = y << 8;
   }

   public void fall() {
      move( 0, -speed );
   }

   public void move( int dx, int dy ) {
      fixedX += dx;
      fixedY += dy;
      x = fixedX >> 8;
      y = fixedY >> 8;
   }
}
