/*
 * Checks the store's record filter and sort directly on records built by the record helper, with
 * no phone or server involved. matches tests one column by prefix or by whole value, and compare
 * orders two records by one column in a chosen direction and case rule.
 */
package pack;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordComparator;

import org.junit.Test;

/** The filter and sort that Inbox, Sent, the groups, the gallery and the contacts rest on. */
public class RecordStoreManagerTest {

   /**
    * Writes each field with writeUTF, a two-byte length followed by the characters, so column 0 is
    * the first field given, column 1 the second, and so on.
    */
   static byte[] record(String... fields) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      for(String field : fields) {
         out.writeUTF(field);
      }
      return bytes.toByteArray();
   }

   @Test
   public void filterMatchesPrefixOfItsColumnOrTheWholeField() throws Exception {
      RecordStoreManager store = new RecordStoreManager();
      store.filterIndex = 1;
      store.setFilterPrefix("i");
      assertTrue(store.matches(record("1", "iz", "Bob")));
      assertTrue(store.matches(record("2", "i", "Bob")));
      // Column 2 holds "i" here, but only column 1 is tested, so the record fails.
      assertFalse(store.matches(record("3", "o", "i")));

      store.exactMatch = true;
      assertFalse(store.matches(record("1", "iz", "Bob")));
      assertTrue(store.matches(record("2", "i", "Bob")));

      store.exactMatch = false;
      store.filterIndex = 2;
      // Upper-case "BO" still matches "Bob", so the prefix test ignores case.
      store.setFilterPrefix("BO");
      assertTrue(store.matches(record("1", "iz", "Bob")));
   }

   @Test
   public void compareOrdersByItsColumnAndDirection() throws Exception {
      RecordStoreManager store = new RecordStoreManager();
      store.sortIndex = 1;
      byte[] newer = record("x", "200"), older = record("y", "100");
      assertEquals(RecordComparator.PRECEDES, store.compare(newer, older));
      assertEquals(RecordComparator.FOLLOWS, store.compare(older, newer));
      assertEquals(RecordComparator.EQUIVALENT, store.compare(newer, record("z", "200")));
      store.ascending = true;
      assertEquals(RecordComparator.FOLLOWS, store.compare(newer, older));

      store.ascending = false;
      byte[] apple = record("1", "apple"), banana = record("2", "Banana");
      // The default is descending and case-sensitive, where 'a' (97) sorts after 'B' (66), so
      // apple comes first. Without case, apple sorts before banana, so in descending order it
      // follows.
      assertEquals(RecordComparator.PRECEDES, store.compare(apple, banana));
      store.caseSensitive = false;
      assertEquals(RecordComparator.FOLLOWS, store.compare(apple, banana));
   }
}
