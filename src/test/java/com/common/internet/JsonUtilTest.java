/*
 * Pins down how JsonUtil turns JSON text into maps and back, running under Robolectric so org.json
 * behaves as it does on the device. The three parsers differ in which value kinds they keep and
 * how they turn them into text. fromHashMap and HashToJson write maps and lists back out, and the
 * tests read that output again with org.json.
 */
package com.common.internet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    @Test
    public void parseJsonFinalTurnsScalarsIntoTextAndObjectsIntoMaps() {
        // The input holds every JSON kind: a number beyond int range, a boolean, null, nested
        // objects, lists of objects, a list mixing an object with text, and an empty list.
        HashMap<String, Object> reply = JsonUtil.parseJsonFinal("{\"message\":\"success\",\"code\":0,\"big\":1765843200000,"
                + "\"ok\":true,\"none\":null,\"data\":{\"plan\":{\"endTime\":1765843200000,\"rate\":1.5,\"tags\":[\"a\",null]},"
                + "\"list\":[{\"planId\":7}],\"mixed\":[{\"a\":1},\"x\"],\"empty\":[]},\"adPlanList\":[{\"planId\":8}]}", null);
        assertEquals("success", reply.get("message"));
        // Scalars come back as their text: 0 as "0", true as "true", and the long number whole.
        assertEquals("0", reply.get("code"));
        assertEquals("1765843200000", reply.get("big"));
        assertEquals("true", reply.get("ok"));
        // A null at object level is left out of the map, while inside a list it becomes the text
        // "null", as the tags entry shows.
        assertFalse(reply.containsKey("none"));
        assertEquals(List.of(Map.of("planId", "8")), reply.get("adPlanList"));
        Map<?, ?> data = (Map<?, ?>) reply.get("data");
        assertEquals(Map.of("endTime", "1765843200000", "rate", "1.5", "tags", List.of("a", "null")), data.get("plan"));
        assertEquals(List.of(Map.of("planId", "7")), data.get("list"));
        // In a mixed list the object entry is dropped and only the text entry is kept.
        assertEquals(List.of("x"), data.get("mixed"));
        assertEquals(List.of(), data.get("empty"));
    }

    @Test
    public void parseJsonFinalKeepsWhatWasReadBeforeAFault() {
        // Text that is not JSON yields an empty map instead of an exception.
        assertTrue(JsonUtil.parseJsonFinal("not json", null).isEmpty());
        HashMap<String, Object> partial = JsonUtil.parseJsonFinal("{\"list\":[{\"a\":1},2]}", null);
        // The number 2 in a list of objects stops the parse partway, and the map keeps only what
        // came before, so "list" is absent.
        assertFalse(partial.containsKey("list"));
    }

    @Test
    public void parseJsonKeepsOnlyTextIntegersAndObjectLists() {
        HashMap<String, Object> map = JsonUtil.parseJson("{\"s\":\"x\",\"i\":3,\"l\":1765843200000,\"b\":true,\"d\":1.5,"
                + "\"o\":{\"a\":1},\"list\":[{\"a\":1}]}");
        // Long, boolean, double and a plain nested object are all dropped; only text, int-range
        // numbers (as text) and lists of objects remain.
        assertEquals(Map.of("s", "x", "i", "3", "list", List.of(Map.of("a", "1"))), map);
        assertTrue(JsonUtil.parseJson("[").isEmpty());
    }

    @Test
    public void parseJsonOnlyStringCoercesEveryValue() {
        // Every value becomes text, and a nested object becomes its JSON text.
        assertEquals(Map.of("i", "3", "b", "true", "o", "{\"a\":1}"), JsonUtil.parseJsonOnlyString("{\"i\":3,\"b\":true,\"o\":{\"a\":1}}"));
    }

    @Test
    public void fromHashMapWritesNestedMapsAndListsAndDropsNulls() throws Exception {
        HashMap<String, Object> inner = new HashMap<>();
        inner.put("a", 1);
        ArrayList<Object> list = new ArrayList<>();
        list.add(inner);
        list.add(new ArrayList<>(List.of("x")));
        HashMap<String, Object> map = new HashMap<>();
        map.put("inner", inner);
        map.put("list", list);
        map.put("gone", null);
        JSONObject json = new JSONObject(JsonUtil.fromHashMap(map));
        assertEquals(1, json.getJSONObject("inner").getInt("a"));
        assertEquals(1, json.getJSONArray("list").getJSONObject(0).getInt("a"));
        assertEquals("x", json.getJSONArray("list").getJSONArray(1).getString(0));
        // A null value leaves its key out of the written JSON.
        assertFalse(json.has("gone"));
    }

    @Test
    public void hashToJsonWritesTheSectionAndDoctorFields() throws Exception {
        HashMap<String, Object> doctor = new HashMap<>();
        doctor.put("linkman", "Li");
        HashMap<String, Object> section = new HashMap<>();
        section.put("section_name", "A");
        section.put("doctorData", new ArrayList<>(List.of(doctor)));
        ArrayList<HashMap<String, Object>> sections = new ArrayList<>();
        sections.add(section);
        JSONObject written = new org.json.JSONArray(JsonUtil.HashToJson(sections)).getJSONObject(0);
        assertEquals("A", written.getString("section_name"));
        // A field that the section map lacks is still written, as the text "null", while the
        // doctor's missing mobile is left out altogether.
        assertEquals("null", written.getString("dict_section_id"));
        JSONObject writtenDoctor = written.getJSONArray("doctorData").getJSONObject(0);
        assertEquals("Li", writtenDoctor.getString("linkman"));
        assertFalse(writtenDoctor.has("mobile"));
    }
}
