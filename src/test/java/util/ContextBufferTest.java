package util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class ContextBufferTest {

	private static String outputs(ArrayList<HashMap<String, Object>> packets) {
		StringBuilder sb = new StringBuilder();
		for (HashMap<String, Object> p: packets) {
			sb.append(p.containsKey(ContextBuffer.OUTPUT) ? p.get(ContextBuffer.OUTPUT) : "[" + p.get(ContextBuffer.KIND) + "]");
		}
		return sb.toString();
	}

	@Test
	public void readsByIndexKeepStatusPacketsAndReceivesBySerial() {
		ContextBuffer buf = new ContextBuffer();
		buf.addPacket(buf.newMessagePacket(MessageKind.STDOUT, "ab"));
		buf.addPacket(buf.newStatusPacket(MessageKind.UPDATE, "out.txt"));
		buf.addPacket(buf.newMessagePacket(MessageKind.ERROR, "cde"));
		buf.addPacket(buf.newMessagePacket(MessageKind.STDOUT, "f"));

		assertEquals("ab[update]cdef", outputs(buf.toJSONArrayWithIndex(1)));
		assertEquals("[update]cdef", outputs(buf.toJSONArrayWithIndex(2)));
		assertEquals("[update]cde", outputs(buf.toJSONArrayWithIndex(4, 1)));
		assertEquals("[update]cde", outputs(buf.toJSONArray(1, 2)));
		assertEquals("f", outputs(buf.toJSONArray(3)));
		buf.waitForInput(5);
		buf.waitForPacket(3);
	}

	@Test(timeout = 10000)
	public void onePacketWakesEveryWaiterThatItSatisfies() throws Exception {
		ContextBuffer buf = new ContextBuffer();
		Thread[] waiters = { new Thread(() -> buf.waitForInput(0)), new Thread(() -> buf.waitForInput(0)) };
		for (Thread t: waiters) {
			t.start();
			while (t.getState() != Thread.State.WAITING) {
				Thread.sleep(10);
			}
		}
		buf.addPacket(buf.newMessagePacket(MessageKind.STDOUT, "a"));
		for (Thread t: waiters) {
			t.join();
		}
	}

	@Test
	public void escapesStringsForAScriptOfThePage() {
		assertEquals("\"a\\\"b\\\\c\\n\\t\\v\\x01\"", ContextBuffer.escapeString("a\"b\\c\n\t\u000b\u0001"));
	}
}
