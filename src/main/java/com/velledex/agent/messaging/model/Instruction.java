/*
 * Abstract base for instructions where equals and hashCode use only resourceOid, so instances of
 * different subclasses with the same oid are equal.
 */
package com.velledex.agent.messaging.model;

/**
 * 
 * A abstract class of instruction from Serve. 
 */

 public abstract class Instruction { 

     protected long                     resourceOid; 

     @Override
     public boolean equals (Object obj) { 
         if (obj instanceof Instruction) { 
             return ((Instruction) obj).getResourceOid() == this.getResourceOid ();
         } 

         return super.equals (obj);
     }

     public long getResourceOid () { 
         return resourceOid;
     }

     @Override
     public int hashCode () { 
         // The cast keeps the low 32 bits, so oids 1 and 4294967297 both hash to 1.
         return (int) this.resourceOid;
     } 

     public abstract boolean isSameAs (Object other);

     public void setResourceOid (long resourceOid) { 
         this.resourceOid = resourceOid;
     } 
 }
