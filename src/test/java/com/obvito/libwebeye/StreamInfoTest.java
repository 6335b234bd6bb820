/*
 * Checks that StreamInfo's writeToParcel and CREATOR form an exact pair: every field comes back
 * unchanged, and the reader consumes precisely the bytes the writer produced. The values use
 * negatives, 0x80 and a full 32-bit frame rate, so a wrong width or a sign-extension slip in any
 * field shows up as a mismatch.
 */
package com.obvito.libwebeye;

import static org.junit.Assert.*;

import android.os.Parcel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTest {

    @Test
    public void parcelRoundTripKeepsEveryFieldAndConsumesExactlyWhatWasWritten() {
        // Argument order: stream_no, encoding_type, frame_rate, resolution, quality, the four
        // alarm settings, signal_type, for_recording, three reserved bytes and the name.
        StreamInfo in = new StreamInfo((byte) 2, (byte) 3, 0x12345678, (byte) 8, (byte) -4,
                (byte) 5, -7, (byte) 9, (byte) 10, (byte) 1, (byte) -1,
                (byte) 0x7F, (byte) 0x80, (byte) 0x33, "stream2");
        Parcel p = Parcel.obtain();
        try {
            in.writeToParcel(p, 0);
            p.writeInt(0xCAFE); // sentinel: reader must stop right before it
            p.setDataPosition(0);
            StreamInfo out = StreamInfo.CREATOR.createFromParcel(p);
            assertEquals(0xCAFE, p.readInt());

            assertEquals(in.stream_no, out.stream_no);
            assertEquals(in.encoding_type, out.encoding_type);
            assertEquals(in.frame_rate, out.frame_rate);
            assertEquals(in.resolution, out.resolution);
            assertEquals(in.quality, out.quality);
            assertEquals(in.alarm_encoding_type, out.alarm_encoding_type);
            assertEquals(in.alarm_frame_rate, out.alarm_frame_rate);
            assertEquals(in.alarm_resolution, out.alarm_resolution);
            assertEquals(in.alarm_quality, out.alarm_quality);
            assertEquals(in.signal_type, out.signal_type);
            assertEquals(in.for_recording, out.for_recording);
            // The three reserved bytes must come back in the order they were passed in.
            assertArrayEquals(new byte[] {0x7F, (byte) 0x80, 0x33}, out.reserved);
            assertEquals("stream2", out.stream_name);
        } finally {
            p.recycle();
        }
    }
}
