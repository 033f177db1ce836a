package app.core;

import java.util.LinkedList;
import java.util.List;

/**
 * A LinkedList whose basic operations are synchronized and that can be drained in one step.
 *
 */
public class DrainableQueue extends LinkedList
{

   synchronized public boolean add(Object obj) {
      return super.add(obj);
   }
   
   synchronized public void clear() {
      super.clear();
   }

   synchronized public Object removeFirst() {
      return super.removeFirst();
   }
   
   synchronized public int size() {
      return super.size();
   }
   
   /**
    * Copies and clears under a single lock, so an add from another thread lands either in the
    * returned list or in the queue afterwards, never lost between the two steps.
    */
   synchronized public List drain() {

      List drainingList    = new LinkedList(this);
      this.clear();
            
      return drainingList;
   }

   synchronized public String toString() {
      return super.toString();
   }
   
}
