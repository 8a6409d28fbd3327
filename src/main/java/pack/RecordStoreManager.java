/*
 * Wraps a single RMS record store and also serves as its filter and comparator. Records are read
 * as a series of UTF strings. filterIndex picks the field that matching looks at, and sortIndex
 * picks the field that ordering looks at. openStore must be called before the other methods do
 * anything, since they return false, return null or do nothing while no store is open. Every
 * exception is printed and then swallowed.
 */
package pack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

public final class RecordStoreManager implements RecordFilter, RecordComparator {

   private RecordStore store;
   /**
    * These public settings are read when an enumeration is built, so they must be set before
    * enumerateRecords is called.
    */
   public int filterIndex = 0;
   public int sortIndex = 0;
   public boolean ascending = false;
   public boolean caseSensitive = true;
   public boolean exactMatch = false;
   private String filterPrefix = "";

   public final boolean addRecord(ByteArrayOutputStream stream) {
      if(this.store != null) {
         try {
            byte[] bytes = stream.toByteArray();
            this.store.addRecord(bytes, 0, bytes.length);
            return true;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return false;
   }

   public final boolean updateRecord(int recordId, ByteArrayOutputStream stream) {
      if(this.store != null) {
         try {
            byte[] bytes = stream.toByteArray();
            this.store.setRecord(recordId, bytes, 0, bytes.length);
            return true;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return false;
   }

   /**
    * Passes this object as both filter and comparator. With keepUpdated false, the result does not
    * follow later changes to the store.
    */
   public final RecordEnumeration enumerateRecords() {
      if(this.store != null) {
         try {
            return this.store.enumerateRecords(this, this, false);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return null;
   }

   /**
    * Creates the store if it is absent, with any-application access and write permission. If
    * opening fails, the field keeps its earlier value, which is what gets returned.
    */
   public final RecordStore openStore(String name) {
      try {
         this.store = RecordStore.openRecordStore(name, true, RecordStore.AUTHMODE_ANY, true);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return this.store;
   }

   public final void closeStore() {
      try {
         this.store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads fields 0 to sortIndex from each record and compares the last one. For example, with
    * sortIndex 1, ("a","pear") against ("b","apple") gives a result above 0. That result means
    * FOLLOWS when ascending and PRECEDES by default, so the default order is descending. A record
    * with too few fields throws and counts as EQUIVALENT.
    */
   public final int compare(byte[] record1, byte[] record2) {
      DataInputStream stream1 = new DataInputStream(new ByteArrayInputStream(record1));
      DataInputStream stream2 = new DataInputStream(new ByteArrayInputStream(record2));

      try {
         String[] fields1 = new String[this.sortIndex + 1];
         String[] fields2 = new String[this.sortIndex + 1];

         for(int i = 0; i <= this.sortIndex; ++i) {
            fields1[i] = stream1.readUTF();
            fields2[i] = stream2.readUTF();
         }

         int result;
         if(this.caseSensitive) {
            result = fields1[this.sortIndex].compareTo(fields2[this.sortIndex]);
         } else {
            result = fields1[this.sortIndex].toLowerCase().compareTo(fields2[this.sortIndex].toLowerCase());
         }

         if(result == 0) {
            return EQUIVALENT;
         } else {
            return result > 0?(this.ascending?FOLLOWS:PRECEDES):(this.ascending?PRECEDES:FOLLOWS);
         }
      } catch (Exception e) {
         e.printStackTrace();
         return EQUIVALENT;
      }
   }

   public final void deleteRecord(int recordId) {
      if(this.store != null) {
         try {
            this.store.deleteRecord(recordId);
            System.out.println("mazem zaznam > " + recordId);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * This acts only after some store has been opened. The store to delete is chosen by name, not
    * by the currently open one.
    */
   public final void deleteStore(String name) {
      if(this.store != null) {
         try {
            RecordStore.deleteRecordStore(name);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * The prefix is lowercased here because matches lowercases the field, so filtering always
    * ignores case, whatever caseSensitive is set to.
    */
   public final void setFilterPrefix(String prefix) {
      this.filterPrefix = prefix.toLowerCase();
   }

   /**
    * An empty prefix matches every record that has enough fields, unless exactMatch is set. A
    * record with fewer than filterIndex + 1 fields is rejected.
    */
   public final boolean matches(byte[] record) {
      boolean matched = false;

      try {
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
         String[] fields = new String[this.filterIndex + 1];

         for(int i = 0; i <= this.filterIndex; ++i) {
            fields[i] = stream.readUTF();
         }

         String field = fields[this.filterIndex].toLowerCase();
         if(this.exactMatch?field.equals(this.filterPrefix):field.startsWith(this.filterPrefix)) {
            matched = true;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return matched;
   }
}
