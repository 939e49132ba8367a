/*
 * Converts JSON text into plain Java collections: a top-level object becomes an ordered map, and a
 * top-level array becomes a list of maps. Nested objects and arrays are converted by the two
 * private helpers, which call each other recursively. Array elements that are not objects are
 * wrapped in one-entry maps. The two check methods only look at the first character, so they are a
 * cheap guess at which parse method fits.
 */
package wellevel.itgroup.framework.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JsonParser {

  /**
   * The one parser instance is shared by every call, so the parse methods are static synchronized
   * and lock on the class.
   */
  private static final JSONParser JSON_PARSER = new JSONParser();

  /**
   * The string is not trimmed, so input starting with whitespace gives false here and in
   * isJsonObject; null or empty input also gives false.
   */
  public static boolean isJsonArray(final String jsonStr) {
    if (jsonStr != null && jsonStr.length() > 0) {
      return jsonStr.startsWith("[");
    }
    return false;
  }

  public static boolean isJsonObject(final String jsonStr) {
    if (jsonStr != null && jsonStr.length() > 0) {
      return jsonStr.startsWith("{");
    }
    return false;
  }

  /**
   * Text whose top level is not an object fails the JSONObject cast with a ClassCastException,
   * while malformed text throws ParseException. The list variant below has the same rule for
   * arrays.
   */
  public static synchronized Map<String, Object> parseJsonMap(final String jsonStr) throws ParseException {
    return parseJSONObject((JSONObject) JSON_PARSER.parse(jsonStr));
  }

  public static synchronized List<Map<String, Object>> parseJsonList(final String jsonStr) throws ParseException {
    return parseJSONArray((JSONArray) JSON_PARSER.parse(jsonStr));
  }

  /**
   * Keys are stored as strings in the order keySet yields them. A nested array becomes a list of
   * maps, so {"t":[1,2]} becomes {t=[{0=1},{1=2}]}.
   */
  private static Map<String, Object> parseJSONObject(final JSONObject job) {
    Map<String, Object> returnMap = new LinkedHashMap<String, Object>();
    for (Object key : job.keySet()) {
      Object value = job.get(key);
      if (value instanceof JSONArray) {
        returnMap.put(key.toString(), parseJSONArray((JSONArray) value));
      } else if (value instanceof JSONObject) {
        returnMap.put(key.toString(), parseJSONObject((JSONObject) value));
      } else {
        returnMap.put(key.toString(), value);
      }
    }
    return returnMap;
  }

  /**
   * Each element yields exactly one map, so the result has the same size as the input. A nested
   * array inside an array is not an object, so [[2]] becomes [{0=[2]}] with the inner JSONArray
   * kept unconverted.
   */
  private static List<Map<String, Object>> parseJSONArray(final JSONArray jarr) {
    List<Map<String, Object>> jsonArray = new ArrayList<Map<String, Object>>();
    for(int i=0,z=jarr.size();i<z;i++) {
      Object value = jarr.get(i);
      if (value instanceof JSONObject) {
        jsonArray.add(parseJSONObject((JSONObject) value));
      } else {
        // non-object elements are wrapped in a map keyed by their index
        Map<String, Object> subMap = new LinkedHashMap<String, Object>();
        subMap.put(i+"", value);
        jsonArray.add(subMap);
      }
    }
    return jsonArray;
  }

  /**
   * Parses a literal sample object and prints the resulting map.
   */
  public static void main(String[] args) throws ParseException {
    String str = "{ \"secureSessionId\" : \"mwo5b1v05gnq\", \"secureToken\" : \"1zEPH4F08mHkdLO63Wj+PFtrR82fhXyIfzEeHfp/L8Us2mtvDgo3f+81SbPkeBxW683a5ao4LHgpcFD0vUosmIN5R2SMg2BOrpUa3Z1MXLfj+IoWJZHCQHoenlgMHCrSBHiwv4A+umUpAnH16rxqvA7y/dSvHvYdVGVWQkurJ2jQCjSlaU7Zb+CHXTM+j70zwzN58QqZLvlH/50RHC/6NkJJpcXF09a1bdQxU97EczH1ZUQhuZKtFTSXtxiOQHCkz4I77KqJqlMaKKj/I3dfOQvOPnF9OxrO+4D87WKILKY=\", \"isToken\" : \"Y\", \"reTry\" : \"N\", \"returnUrl\" : \"http://login.example:80/\" }";
    System.out.println(parseJsonMap(str));
  }
}
