/*
 * Unit tests for the robot data model that run without Android. They cover ball and device records
 * surviving byte and JSON round trips, the clamping of ball adjustments, state fixing and
 * mirroring in memory slots, merging and versioned loading of game lists, the bit mapping of
 * random modes, a physics landing check, an LRU cache and the parsing of BLE advertisements. Each
 * test builds its own objects, so no state passes from one test to the next.
 */
package tt.butterfly.amicus;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ModelTest {
    @Test
    public void ballSurvivesBytesAndJson() throws Exception {
        BallData b = new BallData(300, 3, 9, 20, 11, 4);
        b.state = BallData.State_Serve;
        String json = b.to_json().toString();
        // Comparing JSON text checks that the byte round trip keeps every field the JSON form
        // carries, including the serve state set just above.
        assertEquals(json, new BallData(b.to_bytes()).to_json().toString());
        assertEquals(json, new BallData(new JSONObject(json)).to_json().toString());
        // Two inputs must both read back as empty: a second constructor argument of 0xFF, and a
        // buffer whose byte at index 7 is 0xFF.
        assertTrue(new BallData(b.to_bytes(), 0xFF).empty());
        byte[] emptySlot = b.to_bytes();
        emptySlot[7] = (byte) 0xFF;
        assertTrue(new BallData(emptySlot).empty());
    }

    @Test
    public void deviceInfoSurvivesJson() throws Exception {
        // The test only needs bytes() to come back identical after a JSON round trip, whatever the
        // seven bytes hold.
        DeviceInfo d = new DeviceInfo(new byte[]{1, 0x12, 3, 5, 17, 0x34, 0x12});
        assertArrayEquals(d.bytes(), new DeviceInfo(d.to_json()).bytes());
    }

    @Test
    public void ballAdjustClampsToRange() {
        BallData b = new BallData();
        // canAdjustBall rejects a speed step of 13 on a default ball, yet adjustBall still applies
        // steps by saturating: the asserts expect speed at Speed_Max, spin at Spin_Min and
        // trajectory at Trajectory_Max.
        assertFalse(b.canAdjustBall(BallParameter.speed, 13));
        b.adjustBall(BallParameter.speed, 13);
        b.adjustBall(BallParameter.spin, -6);
        b.adjustBall(BallParameter.trajectory, 100);
        assertEquals(BallData.Speed_Max, b.speed);
        assertEquals(BallData.Spin_Min, b.spin);
        assertEquals(BallData.Trajectory_Max, b.trajectory);
    }

    /**
     * Builds a slot of identical balls, one per given state value, so that states() can turn the
     * resulting state sequence into a short string for comparison.
     */
    static MemorySlotData slot(int... states) {
        MemorySlotData m = new MemorySlotData();
        for (int s : states) {
            BallData b = new BallData(100, 5, 9, 12, 10, 6);
            b.state = s;
            m.balls.add(b);
        }
        return m;
    }

    static String states(MemorySlotData m) {
        StringBuilder s = new StringBuilder();
        for (BallData b : m.balls) s.append(b.state);
        return s.toString();
    }

    @Test
    public void fixStatesKeepsServesOnlyAtTheStart() {
        MemorySlotData a = slot(2, 2, 2, 2, 2), b = slot(1, 2, 2), c = slot(2, 1, 2);
        a.fixStates();
        b.fixStates();
        c.fixStates();
        // The expected strings are as follows: five 2s keep the first three and turn the last two
        // into 1; the sequence 1-2-2 is left as it is; and 2-1-2 turns its final 2 into 1.
        assertEquals("22211 122 211", states(a) + " " + states(b) + " " + states(c));
    }

    @Test
    public void mirrorReflectsPlaceAndSideSpin() {
        // Every ball from slot() starts with the same values, so after mirror() each ball must end
        // with the same place (6) and side spin (3).
        MemorySlotData m = slot(1, 1);
        m.mirror();
        for (BallData b : m.balls) {
            assertEquals(6, b.place);
            assertEquals(3, b.side_spin);
        }
    }

    @Test
    public void gamesListReplacesByUuidAndAppendsNew() {
        Game a = new Game("a"), b = new Game("b"), c = new Game("c");
        GamesList list = new GamesList(new Game[]{a, b});
        Game a2 = new Game(a);
        a2.name = "a2";
        // a2 is built from a, and append must put a2 at a's index in place of a. b stays where it
        // is, and c, which the list did not hold, is added at the end.
        list.append(new GamesList(new Game[]{a2, c}));
        assertEquals(3, list.count());
        assertSame(a2, list.getItem(0));
        assertSame(b, list.getItem(1));
        assertSame(c, list.getItem(2));
    }

    @Test
    public void gamesListLoadChecksVersion() throws Exception {
        GamesList saved = new GamesList(new Game[]{Game.defaultOneBallGame(), new Game("x")});
        JSONObject json = saved.to_json();
        GamesList list = new GamesList(new Game[]{new Game("old")});
        // With the version written by to_json, load replaces the single old game with the two
        // saved games.
        list.load(new ByteArrayInputStream(json.toString().getBytes()), false);
        assertEquals(2, list.count());
        assertEquals(saved.getItem(1), list.getItem(1));
        // Once the version string is changed, load must leave the existing one-game list
        // untouched.
        json.put("version", "2.0");
        GamesList other = new GamesList(new Game[]{new Game("old")});
        other.load(new ByteArrayInputStream(json.toString().getBytes()), false);
        assertEquals("old", other.getItem(0).name);
        assertEquals(1, other.count());
    }

    @Test
    public void randomModeBitsAndJson() throws Exception {
        // 0x0D is 1101 in binary. It serialises to two entries, and parsing those entries back
        // gives 5 (0101), so the 0x08 bit produces no JSON entry.
        JSONArray j = new AmicusRandomMode(0x0D).to_json_value();
        assertEquals("[\"type:RND\",\"place:RND\"]", j.toString());
        assertEquals(5, new AmicusRandomMode(j).rawValue);
        RandomSettings r = new RandomSettings(new AmicusRandomMode(6));
        assertEquals(6, r.amicusMode().rawValue);
        // Disabling the settings makes amicusMode report 0, even though they were built from mode
        // 6.
        r.setEnabled(false);
        assertEquals(0, r.amicusMode().rawValue);
    }

    @Test
    public void defaultBallLandsOnFarHalf() {
        Vector3 end = Simulator.calculate_end_point(Physics.start_velocity(BallData.defaultBall()));
        // The landing point must lie beyond zero but short of half the table length on z, and
        // within half the table width on either side of zero on x.
        assertTrue(end.z > 0 && end.z < Physics.tableLength / 2);
        assertTrue(Math.abs(end.x) < Physics.tableWidth / 2);
    }

    @Test
    public void lruCacheDropsLeastRecentlyUsed() {
        LRUCache<Integer, String> cache = new LRUCache<>(2);
        cache.put(1, "a");
        cache.put(2, "b");
        // Reading key 1 makes key 2 the least recently used entry, so putting key 3 into the
        // two-entry cache evicts key 2.
        cache.get(1);
        cache.put(3, "c");
        assertFalse(cache.containsKey(2));
        assertEquals("a", cache.get(1));
        assertEquals("c", cache.get(3));
    }

    @Test
    public void advertisementGivesNameAndServiceUuid() {
        UUID service = UUID.fromString(BleUtil.ServiceUuid);
        ByteBuffer raw = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
        // The packet holds three AD records, each a length byte followed by a type byte: flags
        // (type 1, value 6), a complete list of 128-bit service UUIDs (type 7, written
        // little-endian with the low 64 bits first), and a complete local name (type 9, six
        // bytes). The zero bytes after these records pad the packet to 31 bytes.
        raw.put(new byte[]{2, 1, 6, 17, 7}).putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        raw.put(new byte[]{7, 9}).put("Amicus".getBytes());
        BleAdvertisedData adv = BleUtil.parseAdvertisedData(raw.array());
        assertEquals("Amicus", adv.getName());
        assertEquals(service, adv.uuids.get(0));
        assertEquals(1, adv.uuids.size());
    }
}
