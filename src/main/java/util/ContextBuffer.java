/*
 * Collects output and status packets as maps in one ordered list, stamping each with a serial
 * number and, for text messages, the character offset at which its text starts. Packets are built
 * by newStatusPacket or newMessagePacket, appended with addPacket, which wakes threads blocked in
 * waitForInput or waitForPacket. Readers get new lists holding a slice chosen by list position
 * (toJSONArray) or by character range (toJSONArrayWithIndex). Every piece of shared state is read
 * and changed under this object's monitor.
 */
package util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContextBuffer {

	public static final String LENGTH = "length";
	public static final String INDEX = "index";
	public static final String SERIAL = "serial";
	public static final String KIND = "kind";
	public static final String OUTPUT = "output";
	private List<HashMap<String,Object>> buf;
	private boolean threadSuspended = true;
	private int currentSerial = 0;
	private int currentIndex = 0;
	
	public ContextBuffer() {
		this.buf = new ArrayList<>();
	}

	/**
	 * A status packet stores its value under the key named by its own kind, and gets a serial but
	 * no INDEX or LENGTH, so the index-based readers always include it.
	 */
	HashMap<String,Object> newStatusPacket(String key, Object value) {
		HashMap<String,Object> ret = new HashMap<>();
		ret.put(KIND, key);
		ret.put(key, value);
		synchronized(this) {
			ret.put(SERIAL, currentSerial++);
		}
		return ret;
	}
	
	HashMap<String,Object> newMessagePacket(String kind, String output) {
		HashMap<String,Object> ret = new HashMap<>();
		int len = output.length();
		ret.put(KIND, kind);
		ret.put(OUTPUT, output);
		synchronized(this) {
			// The offset is the total length of all earlier messages: after "ab" (index 0), "cde"
			// gets index 2 and currentIndex becomes 5.
			ret.put(INDEX, currentIndex);
			currentIndex += len;
			ret.put(SERIAL, currentSerial++);
		}
		ret.put(ContextBuffer.LENGTH, len);
		return ret;
	}

	ArrayList<HashMap<String,Object>> toJSONArrayWithIndex(int index) {
		return toJSONArrayWithIndex(index, -1);
	}

	/**
	 * A negative length means no upper bound; otherwise the result covers message text in [index,
	 * index+length).
	 */
	ArrayList<HashMap<String,Object>> toJSONArrayWithIndex(int index, int length) {
		ArrayList<HashMap<String,Object>> sb = new ArrayList<>();
		synchronized(this) {
			int i;
			// Skips messages whose text ends at or before index, still keeping status packets;
			// with messages at 0 (length 2) and 2 (length 3), index 3 skips the first and stops on
			// the second.
			for( i = 0; i < buf.size(); i++ ) {
				HashMap<String,Object> o = buf.get(i);
				Integer idx = (Integer) o.get(INDEX);
				if( idx == null ) {
					sb.add(o);
					continue;
				}
				Integer len = (Integer) o.get(LENGTH);
				if( idx+len > index ) {
					break;
				}
			}
			// Resumes at the packet that stopped the first loop, so that packet is added here.
			for( ; i < buf.size(); i++ ) {
				HashMap<String,Object> o = buf.get(i);
				Integer idx = (Integer) o.get(INDEX);
				if( idx == null ) {
					sb.add(o);
					continue;
				}
				if( length < 0 || idx < index+length ) {
					sb.add(o);
					continue;
				}
				break;
			}
			
			return sb;
		}
	}

	ArrayList<HashMap<String,Object>> toJSONArray(int begin) {
		ArrayList<HashMap<String,Object>> sb = new ArrayList<>();
		synchronized(this) {
			for( int i = begin; i < buf.size(); i++ ){
				sb.add(buf.get(i));
			}
			return sb;
		}
	}

	ArrayList<HashMap<String,Object>> toJSONArray(int begin, int num) {
		ArrayList<HashMap<String,Object>> sb = new ArrayList<>();
		synchronized(this) {
			// A num of zero or less, or a begin past the end, yields an empty list.
			for( int i = begin; i < buf.size() && num > 0; i++, num-- ){
				sb.add(buf.get(i));
			}
			return sb;
		}
	}

	
	ArrayList<HashMap<String,Object>> toJSONArray() {
		return toJSONArray(0);
	}

	/**
	 * Wraps the text in quotes. Control characters without a short escape become \xHH, and '<'
	 * its Unicode escape, so that no text ends the page's script.
	 */
	static String escapeString(String s){
	    StringBuilder sb = new StringBuilder();
	    sb.append("\"");
	    for (char c : s.toCharArray()) {
	        switch(c){
	        case '"': sb.append("\\\"");  break;
	        case '\\':sb.append("\\\\"); break;
	        case '\b':sb.append("\\b"); break;
	        case '\f':sb.append("\\f"); break;
	        case '\r':sb.append("\\r"); break;
	        case '\n':sb.append("\\n"); break;
	        // Octal 013 is the vertical tab.
	        case '\013':sb.append("\\v"); break;
	        case '\t':sb.append("\\t"); break;
	        case '<':sb.append("\\u003C"); break;
	        default:
	            // Covers the remaining C0 and C1 controls, so char 1 becomes \x01 and char 0x85
	            // becomes \x85.
	            if(Character.isISOControl(c)) {
	                sb.append(String.format("\\x%02X", (int)c));
	            } else {
	                sb.append(c);
	            }
	        break;
	        }
	    }
	    sb.append("\"");
	    return sb.toString();
	}

	void addPacket(HashMap<String,Object> newPair) {
		synchronized(this) {
			buf.add(newPair);
			// Cleared before notifyAll so a waiter that has not yet reached wait() skips it and
			// re-checks its condition.
			threadSuspended = false;
			notifyAll();
		}
	}
	
	void waitForInput() {
		waitForInput(0);
	}

	void waitForInput(int index) {
		synchronized(this) {
			// Returns only once currentIndex passes index; an interrupt is ignored and the
			// condition is tested again.
			while (index >= currentIndex) {
				try {
					if (threadSuspended) {
						wait();
					}
					// Re-armed after each pass so the next pass blocks until another addPacket.
					threadSuspended = true;
				} catch (InterruptedException e) {
				} 
			}
		}
	}
	
	void waitForPacket(int serial) {
		synchronized(this) {
			// waitForPacket(0) returns once the first packet has been created, since currentSerial
			// then exceeds 0.
			while (serial >= currentSerial) {
				try {
					if (threadSuspended) {
						wait();
					}
					threadSuspended = true;
				} catch (InterruptedException e) {
				} 
			}
		}
	}
}
