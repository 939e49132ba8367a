/*
 * Exercises JsonParser's static methods: objects become Maps, arrays become Lists, and
 * parseJsonList wraps each array element that is not an object in a one-entry map keyed by its
 * index as a string. Whole numbers come back as Long. The threaded test submits many distinct
 * documents at once and checks each result against its own input, so any state shared between
 * parses would show as a wrong id.
 */
package wellevel.itgroup.framework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class JsonParserTest {

  @Test
  public void parsesNestedObjectsAndArraysIntoMapsAndLists() throws Exception {
    Map<String, Object> map = JsonParser.parseJsonMap("{\"id\":\"kim\",\"dept\":{\"cd\":\"D1\"},\"roles\":[{\"cd\":\"R1\"},{\"cd\":\"R2\"}]}");
    assertEquals("kim", map.get("id"));
    assertEquals("D1", ((Map) map.get("dept")).get("cd"));
    List roles = (List) map.get("roles");
    assertEquals(2, roles.size());
    assertEquals("R2", ((Map) roles.get(1)).get("cd"));
  }

  @Test
  public void wrapsPlainArrayValuesInMapsKeyedByIndex() throws Exception {
    // Index 1 holds "a" under key "1" and index 2 holds 7 under key "2", while the object at index
    // 0 is kept as its own map.
    List<Map<String, Object>> list = JsonParser.parseJsonList("[{\"cd\":\"R1\"},\"a\",7]");
    assertEquals("R1", list.get(0).get("cd"));
    assertEquals("a", list.get(1).get("1"));
    // 7L, not 7: the parser yields Long, and assertEquals would fail comparing Integer with Long.
    assertEquals(7L, list.get(2).get("2"));
  }

  @Test
  public void parsesOnThreadsAtOnce() throws Exception {
    ExecutorService pool = Executors.newFixedThreadPool(4);
    List<Future<Map<String, Object>>> maps = new ArrayList<Future<Map<String, Object>>>();
    // 2000 jobs on 4 threads; each future is checked against the id it was built with, and get()
    // rethrows any parse failure.
    for (int i = 0; i < 2000; i++) {
      final String json = "{\"id\":\"user" + i + "\",\"roles\":[{\"cd\":\"R1\"},{\"cd\":\"R2\"}]}";
      maps.add(pool.submit(() -> JsonParser.parseJsonMap(json)));
    }
    pool.shutdown();
    for (int i = 0; i < 2000; i++) {
      assertEquals("user" + i, maps.get(i).get().get("id"));
    }
  }

  @Test
  public void tellsArraysFromObjects() {
    assertTrue(JsonParser.isJsonArray("[1]"));
    assertFalse(JsonParser.isJsonArray("{}"));
    assertTrue(JsonParser.isJsonObject("{}"));
    assertFalse(JsonParser.isJsonObject("[1]"));
    // Empty and null input give false rather than throwing.
    assertFalse(JsonParser.isJsonArray(""));
    assertFalse(JsonParser.isJsonObject(null));
  }
}
