/*
 * A fixed-capacity stack of ints with size as its public count. push throws RuntimeException when
 * full, and pop and peek throw it when empty.
 */
package unnamed;

public final class IntStack {
   public int size;
   private int[] data;

   public IntStack(int capacity) {
      // Capacity must be at least 1.
      if(capacity < 1) {
         throw new RuntimeException();
      } else {
         this.data = new int[capacity];
      }
   }

   public final int pop() {
      if(this.size <= 0) {
         throw new RuntimeException();
      } else {
         --this.size;
         return this.data[this.size];
      }
   }

   public final void push(int value) {
      if(this.size >= this.data.length) {
         throw new RuntimeException();
      } else {
         this.data[this.size++] = value;
      }
   }

   public final int peek() {
      if(this.size <= 0) {
         throw new RuntimeException();
      } else {
         return this.data[this.size - 1];
      }
   }

   public final int get(int position) {
      // get checks against capacity, not size, so slots at or above size return values left by
      // earlier pops, or 0.
      if(position >= 0 && position < this.data.length) {
         return this.data[position];
      } else {
         throw new RuntimeException();
      }
   }
}
