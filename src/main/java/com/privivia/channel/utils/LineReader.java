/*
 * Reads one line from a byte stream, ending at \n, \r, \r\n or end of stream. The terminator is
 * dropped, and null means the stream ended with nothing read.
 */
package com.privivia.channel.utils;

import java.io.IOException;
import java.io.PushbackInputStream;

public class LineReader {
	
	public static String readLine(PushbackInputStream in) throws IOException {
		char buf[] = new char[128];
		int room = buf.length;
		int offset = 0;
		int c;
		loop: while(true){
			switch(c=in.read()){
			case -1:
			case '\n':
				break loop;
			case '\r':
				// After \r, one more byte is read; anything other than \n or end of stream is
				// pushed back so it starts the next line.
				int c2 = in.read();
				if((c2 != '\n') && (c2 != -1)) in.unread(c2);
				break loop;
			default:
				// When the 128-char buffer fills, a new one of offset+128 = 256 chars is made,
				// with room 127 because this char takes a slot.
				if(--room<0){
					char lineBuffer[] = new char[offset+128];
					room=lineBuffer.length-offset-1;
					System.arraycopy(buf, 0, lineBuffer, 0, offset);
					buf = lineBuffer;
				}
				// Each byte becomes one char, with no charset decoding.
				buf[offset++] = (char)c;
				break;
			}
		}
		if((c==-1)&&(offset == 0))return null;
		return String.copyValueOf(buf, 0, offset);
	}
	
	
}
