/*
 * Receives encoded video frames from a DataInputStream and turns them into Bitmaps passed to a
 * monitor or playback callback. initCodec(JWebEyeParm) chooses a path by encoding type. JPEG
 * frames are decoded at once inside addPacket with BitmapFactory. H.264 starts one of two
 * AsyncTasks through selectThread: a circular-queue task that stores every frame in a byte ring
 * and drops frames to limit latency, or a direct task that keeps only the newest frame in one of
 * three slots. The network thread calls addPacket, which reaches the task's put; the task's
 * doInBackground loop consumes frames and calls the native decoder, keyed by monNum. A static
 * per-monitor flag makes a new task wait until the previous task for the same monitor has closed
 * the native decoder.
 */
package com.obvito.libwebeye;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class ImageDecoder {
	/**
	 * monNum is appended to this in each constructor, so each monitor's log lines can be told
	 * apart.
	 */
	private String TAG = "WebEye_ImageDecoder ";
	/**
	 * Sleep in milliseconds while a decode loop has nothing to consume.
	 */
	private static final int WAITING_DELAY = 1;
	/**
	 * Size of each direct-mode slot; put discards larger frames by reading them off the stream.
	 */
	public static final int DIRECT_BUFFER_MAX = 512000;
	/**
	 * Capacity of the ring cBuffer in bytes; every frame offset wraps modulo this value.
	 */
	public static final int QUEUE_BUFFER_MAX = 2359296;
	/**
	 * Frames worth this many milliseconds stay queued before dropping starts; at 30 fps that is
	 * 250*30/1000 = 7 frames.
	 */
	public static final int PLAY_DELAY_MSEC = 250;
	public static final int PACKET_HEADER_LENGTH = 67;
	/**
	 * Live frames arriving later than this many milliseconds behind their timestamp are logged in
	 * network_delay_time_log.
	 */
	private static final int NETWORK_DELAY_TIME_CUT_LINE = 3000;
	private static final int NETWORK_DELAY_OBSERVE_TIME = 5000;
	/**
	 * When the ring holds more than 2359296*70/100 = 1651507 bytes, a third of the queued frames
	 * are dropped.
	 */
	private static final int DECODE_DELAY_BUFFER_CUT_PERCENT = 70;
	/**
	 * Divisor for the excess frame count in the circular loop; initCodec(parm) resets it to
	 * frameRate/3 and never below 1.
	 */
	private int QUEUE_BUFFER_DROP_COUNT_RATE = 3;
	private static final ReentrantLock static_lock = new ReentrantLock();
	private final ReentrantLock local_lock = new ReentrantLock();
	public static final int MODE_NONE = -1;
	public static final int MODE_JPEG = 101;
	public static final int MODE_DIRECT = 102;
	public static final int MODE_CIRQUEUE = 103;
	private MonitorInterface render_interface;
	private PlaybackInterface render_interface_playback;
	private int playback_monitor_checker;		// 1: MonitorInterface,	2:PlaybackInterface
	/**
	 * The circular task decodes only while this is 0; in JPEG mode, 1 makes the decode options
	 * purgeable.
	 */
	public int channel_picker_checker = 0;
	public int is_Nal_analysis = 0; // check H264 NAL Unit resolution
	/**
	 * The running decode task; its class must match mode, because the casts below rely on it.
	 */
	public AsyncTask task;
	private int mode = MODE_NONE;
	/**
	 * True once native init succeeded; put drains data and the render/drop wrappers return -1
	 * while it is false.
	 */
	public boolean initCodec = false;
	/**
	 * 1-based monitor index into thread_terminated and dBuffer, also passed to every native call
	 * as tnum.
	 */
	private int monNum = -1;
	/**
	 * Static, so it is shared by every ImageDecoder; one flag per monitor, true when no task holds
	 * that monitor's native decoder; monNum must be 1 to 16.
	 */
	private static boolean[] thread_terminated = new boolean[]{
		true, true, true, true, 
		true, true, true, true, 
		true, true, true, true, 
		true, true, true, true, 
		};
	byte[] extra_buf;
	int res;
	int enc_type;
	int frame_rate = 1;		// set from the codec parameters; defaults to 1 in order to prevent divide by 0.
	public int PB_DIRECTION = 0;
	/**
	 * While true, the circular loop spins without popping, so incoming frames pile up in the ring.
	 */
	public boolean preserveQueue = false;
	
	/**
	 * Set by getSizeFromFrame; when both are set, initCodec(parm) uses them instead of the
	 * parameter sizes.
	 */
	int widthFromFrame = -1;
	int heightFromFrame = -1;
	
	/**
	 * When true, circular-mode addPacket logs how many frames arrived in each second.
	 */
	private boolean bUseFPS = false;
	private int nFrameCount = 0;
	private long lPrevTick = 0;
	
	/**
	 * Makes onFrameStart fire once per decoder, on the first successful decode.
	 */
	private boolean bCallFrameStart = false;
	private byte[] jpeg_buf;
	
	/**
	 * Latency-managing H.264 decoder: put appends frames to the shared ring cBuffer, and
	 * doInBackground pops them, decoding all of them when the backlog is small and skipping to a
	 * later I-frame when it grows.
	 */
	class DecodeTask_CIRQUEUE extends AsyncTask<Void, Void, Void>{
		public Bitmap image = null;
		public int _width, _height, _d1;

		/**
		 * The loop runs while this is true; close() clears it, and DecodeAndDisplay checks it
		 * between steps so it can stop early.
		 */
		boolean t_life;
		/**
		 * start_time is the offset between wall clock and frame timestamp used for live pacing;
		 * last_time detects timestamps that go backwards.
		 */
		long start_time = 0, last_time;
		public int needToRestart = 0;
		/**
		 * Ring of wall-clock times at which late frames arrived; its length is
		 * NETWORK_DELAY_OBSERVE_TIME*frame_rate/2000, so 75 entries at 30 fps.
		 */
		private long[] network_delay_time_log;
		private int delay_log_iterator;
		long prev;

		/**
		 * FIFO index of the frames in cBuffer. Frames are stored back to back from queue_head, so
		 * the next write offset is (head + length) mod QUEUE_BUFFER_MAX, and each pop must advance
		 * head by exactly the popped length.
		 */
		private class CIRQUEUE{
			private LinkedList<AddrHolder> addresses;
			private int queue_head = 0;
			private int queue_length = 0;
			private int i_count = 0;

			CIRQUEUE(){
				// cBuffer belongs to the outer ImageDecoder and is allocated once, then reused by
				// later tasks.
				if(cBuffer== null)
					cBuffer = new byte[QUEUE_BUFFER_MAX];
				addresses = new LinkedList<AddrHolder>();
			}
			
			/**
			 * Returns null when empty; otherwise it releases the oldest frame's bytes by moving
			 * head past them.
			 */
			public synchronized AddrHolder pop(){
				AddrHolder info;
				synchronized (addresses) {
					info = addresses.poll();
					if(info == null){
						Log.e(TAG, "NoSuchElementException~!! : info is null");
						return null;
					}
				}
				
				if(info.iframe)
					i_count--;
				// Example: head 2359000 plus length 500 gives 2359500 % 2359296 = 204.
				queue_head = (queue_head + info.length)%QUEUE_BUFFER_MAX;
				queue_length -= info.length;
				return info;
			}
			
			public synchronized void push(AddrHolder item){
				synchronized (addresses) {
					addresses.offer(item);
				}
				queue_length += item.length;
				if(item.iframe)
					i_count++;
			}
			
			public int getHeadPoint(){
				return queue_head;
			}
			
			public int length(){
				return queue_length;
			}
			
			public int i_count(){
				return i_count;
			}
			
			public int count(){
				return addresses.size();
			}
			
			public boolean isEmpty(){
				return addresses.isEmpty();
			}
			
			/**
			 * Index 0 is the frame that the next pop returns.
			 */
			public AddrHolder get(int index){
				return addresses.get(index);
			}
		}
		
		private CIRQUEUE queue;
	    
		/**
		 * Returns -1 once onPostExecute has released the queue.
		 */
		public int getIFrameCount() {
			if (queue != null) {
				return queue.i_count();
			}
			return -1;
		}
		
		/**
		 * Pops every entry, which advances head and brings length to 0; the bytes in cBuffer are
		 * left in place.
		 */
		public void clearQueue() {
			while (queue.pop() != null) {}
		}
		
		DecodeTask_CIRQUEUE(int width,int height,int d1){
			_height = height;
			_width = width;
			_d1 = d1;
			
			// frame_rate is read here, so the log length follows the rate that was current when
			// the task was built.
			network_delay_time_log
				= new long[(NETWORK_DELAY_OBSERVE_TIME * frame_rate / 2000)];
			delay_log_iterator = 0;
			queue = new CIRQUEUE();
		}
		
		void changeImage(){
			if(image!=null){
				image.recycle(); image = null;
			}
			image = Bitmap.createBitmap(_width, _height, Bitmap.Config.RGB_565);
		}

		/**
		 * Runs on the UI thread before doInBackground; setting t_life here lets put start
		 * accepting frames.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			t_life = true;
			start_time = 0;
			try {
				if(image!=null){
					image.recycle(); image = null;
				}
				image = Bitmap.createBitmap(_width, _height, Bitmap.Config.RGB_565);
			}catch (Exception e) {
				Log.e(TAG, "Exception : ",e);
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(image!=null){
				image.recycle(); image = null;
			}
			network_delay_time_log = null;
			queue = null;
		}
		
		/**
		 * Waits for the monitor's flag, initializes the native codec if needed, then pops and
		 * decodes or drops frames until closed or cancelled. Finally it closes the native decoder
		 * and frees the monitor.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// Blocks until a previous task for the same monitor has finished its closeMovie.
			while(thread_terminated[monNum-1] != true){
				try {
					Thread.sleep(10);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			// Claims the monitor so that a later task waits for this one.
			thread_terminated[monNum-1] = false;
			if(!initCodec){
				Log.e(TAG, "checkResolutionChange First (Circular Queue) ");
				ffmpeg_err = initCodec(_width, _height, _d1);
			}
			
			// P-frames popped before the first I-frame are discarded, because they cannot be
			// decoded without a reference frame.
			boolean first_i_frame = false;
			Log.e(TAG, "============= ImageCodec (Circular Buffer) : Start Type :  width = "+_width+"height = "+_height+"==============");
			while(t_life && !isCancelled()){
				// No sleep here, so this thread spins for as long as preserveQueue stays true.
				if(preserveQueue){
					Log.e(TAG, "PreserveQueue : ");
					continue;
				}
				if(queue.count() <= 0){
					try {
						Thread.sleep(WAITING_DELAY);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					continue;
				}
				AddrHolder info = null;
				try {
					if(queue.isEmpty()){
						Log.e(TAG, "NoSuchElementException~!! : isEmpty");
						continue;
					}
					info = queue.pop();
					if(info == null){
						Log.e(TAG, "queue pop is null ");
						continue;
					}

					// frames are only decoded while channel_picker_checker is 0
					if(channel_picker_checker == 0 ){
						if(first_i_frame == false){
							if(info.iframe){
								DecodeAndDisplay(info);
								first_i_frame = true;
							}
							continue;
						}
					
						boolean isDropped = false;
						// Excess frames beyond the play delay, divided by the drop rate; example:
						// 30 fps, rate 10, 17 queued gives (17 - 7)/10 = 1.
						int drop_num = (queue.count() - PLAY_DELAY_MSEC * frame_rate / 1000) / QUEUE_BUFFER_DROP_COUNT_RATE;
						// A ring above the fill threshold overrides the estimate: 30 queued frames
						// give 10 to drop.
						if(queue.length() > (QUEUE_BUFFER_MAX * DECODE_DELAY_BUFFER_CUT_PERCENT / 100)){
							drop_num = queue.count() / 3;
							Log.e(TAG,"Buffer full : dropped 1/3 of frames");
						}
						
						// No excess: the popped frame is decoded normally.
						if(drop_num <= 0){
							DecodeAndDisplay(info);
							continue;
						} else {
							// Searches the drop window backwards for its furthest I-frame; if it
							// is at index n, the loop pops n+1 entries, decodes the I-frames
							// before it, and leaves that I-frame in info for the final display.
							for(int n = drop_num-1; n >= 0; n--){
								if((n < queue.count()) && queue.get(n).iframe){
									for(int m = 0; m < n+1; m++){
										info = queue.pop(); drop_num--;
										if(info.iframe && (m < n)) DecodeAndDisplay(info);
									}
									break;
								}
							}
							// If more than a third of a second's frames still need dropping and an
							// I-frame is queued, this pops straight through to the next I-frame
							// without decoding anything.
							if(drop_num > (frame_rate / 3) && queue.i_count() > 0){
								for(int n = 0, queued = queue.count(); n < queued; n++){
									info = queue.pop(); drop_num--;
									if(!isDropped)	isDropped = true;
									if(info.iframe){
										Log.e(TAG, "[fps]drop frame : jump "+n+" packets");
										break;
									}
								}
							} else {
								// Otherwise, each of drop_num frames is passed to the native
								// dropFrame, so the decoder consumes it without rendering, and
								// then the next frame is popped.
								for(int n = 0; n < drop_num; n++){
									
									// Strictly less means the frame does not wrap past the end of
									// the ring and can be read in place.
									if((info.offset + info.length) < QUEUE_BUFFER_MAX){
										if(is_Nal_analysis == 1 && info.iframe){
											checkResolutionChange(cBuffer, info.offset);
										}
										if((ffmpeg_err = dropFrame2(cBuffer, info.offset, info.length)) != 0){
											Log.w("Decode", "Decode Error"+ffmpeg_err);
										}
									} else {
										// A wrapped frame is rejoined first; example: offset
										// 2359000, length 500 gives len1 = 296 from the end and
										// len2 = 204 from the start.
										if(joined_buffer == null){
											joined_buffer = new byte[QUEUE_BUFFER_MAX];
										}
										int len1 = QUEUE_BUFFER_MAX - info.offset;
										int len2 = info.length - len1;
					
										System.arraycopy(cBuffer, info.offset, joined_buffer, 0, len1);
										System.arraycopy(cBuffer, 0, joined_buffer, len1, len2);
										
										if(is_Nal_analysis == 1 && info.iframe){
											checkResolutionChange(joined_buffer, 0);
										}
										if((ffmpeg_err = dropFrame(joined_buffer, info.length)) != 0){
											Log.w("Decode", "Decode Error"+ffmpeg_err);
										}
									}	
									info = queue.pop();
								}
							}
							
							// After a jump that ended on a non-I-frame, the frame is not shown and
							// first_i_frame resets, so decoding waits for the next I-frame.
							if((isDropped == false) || info.iframe)	{
								DecodeAndDisplay(info);
							} else {
								first_i_frame = false;	//position adjustment
							}
						}
					}
				}catch (Exception e) {
					// Errors do not end the task while t_life is still true.
					Log.e(TAG, "Circular Queue : ",e);
					if(t_life) continue;
					else break;
				}
			}
			// The native decoder is closed before the flag is set, so a waiting task for this
			// monitor never initializes over a live decoder.
			closeMovie();
			if(image!=null){
				image.recycle(); image = null;
			}
			thread_terminated[monNum-1] = true;
			Log.e(TAG, ">>>>>>>>>>>>>>>>>>>>스레드 끝");
			return null;
		}
		
		/**
		 * Producer side, called from the stream reader: it reads size bytes into the ring after
		 * the last stored frame and records them as one entry. It always consumes exactly size
		 * bytes so the stream stays aligned.
		 */
		public synchronized void put(DataInputStream is, int size, boolean iframe, 
				long vitc_time, int ch, long vitc_timezone, boolean vitc_isDstNow, 
				boolean vitc_isRefOnly, boolean isP2i){
			// Before onPreExecute or successful codec init, the frame is read and thrown away.
			if(!t_life || !initCodec){
				for(int i=0; i<size; i++)
					try {
						is.readByte();
					} catch (IOException e) {
						e.printStackTrace();
					}
				return;
			}
			
			long time = System.currentTimeMillis();
			
			if(playback_monitor_checker != 2){
				//Live
				prev = vitc_time;
				time = System.currentTimeMillis(); 
				// The offset is set on the first frame, or re-based when the timestamp goes
				// backwards (for example after a stream restart).
				if(start_time == 0 || vitc_time < last_time)
					start_time = (time - vitc_time);
				last_time = vitc_time;
				
				long diff;				
				// diff is how late this frame is. If it is negative, start_time moves by diff and
				// diff becomes 0; example: time 10000, start 5000, vitc 6000 gives diff -1000 and
				// start 4000.
				while ((diff = (time - start_time - vitc_time)) < 0){
					start_time += diff;
				}

				// A late frame is recorded; if the slot about to be overwritten (the oldest) is
				// also within the last 5000 ms, the whole log filled inside the window and
				// onCPmode is sent.
				if (diff > NETWORK_DELAY_TIME_CUT_LINE) {
					network_delay_time_log[delay_log_iterator++] = time;
					delay_log_iterator %= network_delay_time_log.length;
					if (network_delay_time_log[delay_log_iterator] 
							//send CP mode command in 5 seconds
							//if delay occurs more than 3 seconds
							> (time - NETWORK_DELAY_OBSERVE_TIME)) { 
						render_interface.onCPmode();
					}
				}
				// The stored time becomes start_time + vitc_time, which removes the network lag.
				time -= diff;
			} else { 
				//Playback
				time = vitc_time;
			}

			try {
				// Using >= keeps length below capacity, so the write position never lands on
				// unread bytes at head.
				if(size < 0 || (queue.length() + size) >= QUEUE_BUFFER_MAX) {
					Log.e(TAG, "Fatal Error : Queue size over flow~!!!");
					for(int i=0; i<size; i++){
						try {
							is.readByte();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					return;
				}
				
				int start_head;
				synchronized (queue) {	// pop moves head and length together
					start_head = (queue.getHeadPoint() + queue.length()) % QUEUE_BUFFER_MAX;
				}
				
				// A frame crossing the end is split; example: start 2359000, size 500 writes 296
				// bytes at the end and 204 at offset 0.
				if((start_head + size) > QUEUE_BUFFER_MAX){
					int len1 = QUEUE_BUFFER_MAX - start_head;
					int len2 = size - len1;

					is.readFully(cBuffer, start_head, len1);
					is.readFully(cBuffer, 0, len2);
				} else {
					is.readFully(cBuffer, start_head, size);
				}
				// The entry is pushed only after all bytes are read, so the consumer never pops a
				// partly written frame.
				queue.push(new AddrHolder(start_head, size, time, ch, iframe, vitc_time, vitc_timezone, vitc_isDstNow, vitc_isRefOnly, isP2i));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Parses the first 54 bytes of a frame with H264Analyzer; if they give a valid size that
		 * differs from the current one, it rebuilds the bitmap and reinitializes the native codec
		 * at the new size.
		 */
		public void checkResolutionChange(byte[] buf, int from){
			int vol_size = 54;
			byte[] frame_head = new byte[vol_size];
			if( from + vol_size >= cBuffer.length)	{
				Log.e(TAG, "checkResolutionChange error : ");
				return;
			}
			System.arraycopy(buf, from, frame_head, 0, vol_size);
			H264Analyzer myH264 = new H264Analyzer(frame_head, vol_size);
			if(myH264.image_width != -1 && myH264.image_height != -1){
				if(myH264.image_width != _width || myH264.image_height != _height ){
					_width = myH264.image_width;
					_height = myH264.image_height;
					changeImage();
					Log.e(TAG, "checkResolutionChange Occurs : ");
					if((ffmpeg_err = initCodec(_width, _height, _d1)) < 0){
						Log.e(TAG, "decoder init fails : "+ffmpeg_err);
					}
				}
			}
			frame_head= null;
		}
		
		/**
		 * Decodes one frame into image and hands a copy to the callback that matches
		 * playback_monitor_checker. Unwrapped frames are decoded in place with an offset; wrapped
		 * ones are copied into joined_buffer first.
		 */
		public void DecodeAndDisplay(AddrHolder info){
			if((info.offset + info.length) < QUEUE_BUFFER_MAX){
				if(!t_life)	return;
				if(is_Nal_analysis == 1 && info.iframe)
					checkResolutionChange(cBuffer, info.offset);
				if(!t_life)	return;
				if((ffmpeg_err = renderFrame2(image, cBuffer, info.offset, info.length, info.isP2i)) != 0){
					Log.w(TAG, "Decode Error "+ffmpeg_err);
				}
			} else {
				if(joined_buffer == null){
					joined_buffer = new byte[QUEUE_BUFFER_MAX];
				}
				int len1 = QUEUE_BUFFER_MAX - info.offset;
				int len2 = info.length - len1;

				System.arraycopy(cBuffer, info.offset, joined_buffer, 0, len1);
				System.arraycopy(cBuffer, 0, joined_buffer, len1, len2);
				
				int deinterlace = 0;
				if( info.isP2i == true)
					deinterlace = 1;
				
				if(is_Nal_analysis == 1 && info.iframe)
					checkResolutionChange(joined_buffer, 0);
				if((ffmpeg_err = renderFrame(image, joined_buffer, info.length,deinterlace)) != 0){
					Log.w(TAG, "Decode Error "+ffmpeg_err);
				}
			}
			
			// Any result of 0 or more counts as a success here, although nonzero results are
			// logged above.
			if(image!=null && ffmpeg_err >= 0){
				if (!bCallFrameStart) {
					bCallFrameStart = true;
					if (render_interface != null) {
						render_interface.onFrameStart();
					}
				}
				
				if(!t_life) return;
				// The callback gets its own copy, because image is overwritten by the next decode.
				Bitmap displayImage = Bitmap.createBitmap(image);
				if(playback_monitor_checker==1){
					render_interface.displayImage(displayImage, t_life, info.ch);
				}else if (playback_monitor_checker == 2) {
					// Reference-only playback frames still go through the decoder to keep its
					// state, but they are not shown.
					if (!info.vitc_isRefOnly) 
						render_interface_playback.displayImage(displayImage, t_life, info.ch,
							info.vitc_time, info.vitc_timezone, info.vitc_isDstNow);
				}
			}
		}

		public void close(){	t_life = false;		}

		private class AddrHolder{
			int offset, length, ch; long current_time; 
			boolean iframe, isP2i = false, isTop = false;
			long vitc_time, vitc_timezone;
			boolean vitc_isDstNow, vitc_isRefOnly;
			
			AddrHolder (int offset, int length, long time, int ch, boolean iframe, boolean p2i){
				this.offset = offset;
				this.iframe = iframe;
				this.length = length;
				this.current_time = time;
				this.ch = ch;
				this.isP2i = p2i;
			}
			
			AddrHolder (int offset, int length, long time, int ch, boolean iframe,
					long vitc_time, long vitc_timezone, boolean vitc_isDstNow, //add vitc data
					boolean vitc_isRefOnly, //add vitc data
					boolean p2i){
				
				this.offset = offset;
				this.iframe = iframe;
				this.length = length;
				this.current_time = time;
				this.ch = ch;
				this.vitc_time = vitc_time;
				this.vitc_timezone = vitc_timezone;
				this.vitc_isDstNow = vitc_isDstNow;
				this.vitc_isRefOnly = vitc_isRefOnly;
				this.isP2i = p2i;
			}
			
		}
		
	}
	
	
	/**
	 * Newest-frame-only decoder with three slots per monitor: put fills a slot that is neither
	 * being decoded nor the latest unread one, and the loop always decodes recent_frame, so unread
	 * older frames get overwritten.
	 */
	class DecodeTask_DIRECT extends AsyncTask<Void, Void, Void>{
		public Bitmap image = null;
		public int _width, _height, _d1;
		private static final int BUFFER_COUNT_MAX = 3;
		/**
		 * Slot indices; -1 means none.
		 */
		int decoding = -1, recent_frame = -1;
		boolean t_life;
		
		public int needToRestart = 0;
		DecodeTask_DIRECT(int width,int height,int d1){
			_height = height;
			_width = width;
			_d1 = d1;
			// The outer array holds one slot set per monitor and belongs to the enclosing
			// ImageDecoder.
			if(dBuffer == null) dBuffer = new BufferHolder[BUFFER_HOLDER_COUNT][];
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(dBuffer[monNum-1] == null){
				dBuffer[monNum-1] = new BufferHolder[BUFFER_COUNT_MAX];
				for(int i =0; i<BUFFER_COUNT_MAX; i++){
					dBuffer[monNum-1][i] = new BufferHolder();
				}
			}
			try {
				Log.e(TAG, "Bitmap Image Size : width = "+_width+" height = "+_height);
				image = Bitmap.createBitmap(_width, _height, Bitmap.Config.RGB_565);
			}catch (Exception e) {
				Log.e(TAG, "Exception : ",e);
			}
			t_life = true;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(image!=null){
				image.recycle(); image = null;
			}
			if(dBuffer != null){
				// This also drops the whole outer array, so the next direct task's constructor
				// allocates a new one.
				for(int i =0; i<BUFFER_COUNT_MAX; i++){ dBuffer[monNum-1][i] = null; }
				dBuffer = null;
			}
		}

		void changeImage(){
			if(image!=null){
				image.recycle(); image = null;
			}
			image = Bitmap.createBitmap(_width, _height, Bitmap.Config.RGB_565);
		}
		
		/**
		 * No bounds check here; slot buffers are DIRECT_BUFFER_MAX bytes, so reading 54 bytes from
		 * offset 0 stays in range.
		 */
		public void checkResolutionChange(byte[] buf, int from){
			int vol_size = 54;
			byte[] frame_head = new byte[vol_size];
			System.arraycopy(buf, from, frame_head, 0, vol_size);
			H264Analyzer myH264 = new H264Analyzer(frame_head, vol_size);
			if(myH264.image_width != -1 && myH264.image_height != -1){
				if(myH264.image_width != _width || myH264.image_height != _height ){
					Log.e(TAG, "checkResolutionChange occurs (DirectQueue) :" +
							" from width:"+_width+" height:"+_height+" to width:"+myH264.image_width+" and height:"+myH264.image_height);
					_width = myH264.image_width;
					_height = myH264.image_height;
					changeImage();
					ffmpeg_err = initCodec(_width, _height, _d1);
				}
			}
			frame_head= null;
		}
		
		/**
		 * Same monitor handshake as the circular task; each pass takes the latest filled slot,
		 * decodes it and shows a copy.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			while(thread_terminated[monNum-1] != true){
				try {
					Thread.sleep(10);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			thread_terminated[monNum-1] = false;
			if(!initCodec){
				Log.e(TAG, "checkResolutionChange First (DirectQueue) : ");
				if((ffmpeg_err = initCodec(_width, _height, _d1)) < 0){
					Log.e(TAG, "ERROR : codec init fail Error code : "+ffmpeg_err+" (mode:"+mode+")");
				}
			}
			Log.e(TAG, "============= ImageCodec (DirectBuffer) : Start Type :  width = "+_width+"height = "+_height+"==============");
			while(t_life && !isCancelled()){
				if(recent_frame < 0) {
					try {
						Thread.sleep(WAITING_DELAY);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				// Clearing recent_frame before decoding lets put fill another slot while this one
				// is decoded.
				decoding = recent_frame;
				try{
					recent_frame = -1;
					int deinterlace = 0;
					if( dBuffer[monNum-1][decoding].isP2i == true)
						deinterlace = 1;
					
					if(is_Nal_analysis == 1 && dBuffer[monNum-1][decoding].iframe)
						checkResolutionChange(dBuffer[monNum-1][decoding].buffer, 0);
					if((ffmpeg_err = renderFrame(image, dBuffer[monNum-1][decoding].buffer, dBuffer[monNum-1][decoding].length, deinterlace)) < 0){
						Log.w(TAG, "Decode Error "+ffmpeg_err+","+dBuffer[monNum-1][decoding].ch
								+","+dBuffer[monNum-1][decoding].length);
					}else if(image!=null){
						Bitmap displayImage = Bitmap.createBitmap(image);
						if(playback_monitor_checker==1)render_interface.displayImage(displayImage, t_life, dBuffer[monNum-1][decoding].ch);
						else if (playback_monitor_checker == 2) render_interface_playback.displayImage(displayImage, t_life, dBuffer[monNum-1][decoding].ch);
					}
					decoding = -1;
					
				}catch (Exception e) {
					Log.e(TAG, "Direct decode Buffer : ",e);
					if(t_life) continue;
					else break;
				}
			}
			closeMovie();
			thread_terminated[monNum-1] = true;
			return null;
		}
		
		/**
		 * Fills a free slot from the stream and publishes it as recent_frame; frames that are too
		 * large or arrive while not ready are drained to keep the stream aligned.
		 */
		public synchronized void put(DataInputStream is, int size, int ch, boolean iframe, boolean p2i){
			if(!t_life || !initCodec){
				for(int i=0; i<size; i++)
					try {
						is.readByte();
					} catch (IOException e) {
						e.printStackTrace();
					}
				Log.d(TAG, "BUFFER NOT READY!!!");
				return;
			}

			if(size < 0 || size > DIRECT_BUFFER_MAX){
				Log.e(TAG, "Error : frame size out of range "+size);
				for(int i=0; i<size; i++)
					try {
						is.readByte();
					} catch (IOException e) {
						e.printStackTrace();
					}
				return;
			}

			// Picks the lowest slot not in use; with three slots and at most two excluded, one is
			// found; example: decoding 0 and recent 1 gives slot 2.
			int num;
			for(num = 0; num < BUFFER_COUNT_MAX;num++){
				if(num == decoding || num == recent_frame) continue;
				break;
			}
			if(num < BUFFER_COUNT_MAX){
				synchronized (dBuffer[monNum-1][num]) {
					try {
						is.readFully(dBuffer[monNum-1][num].buffer, 0, size);
						dBuffer[monNum-1][num].length = size;
						dBuffer[monNum-1][num].ch = ch;
						dBuffer[monNum-1][num].iframe = iframe;
						dBuffer[monNum-1][num].isP2i =p2i;
						// Published only after readFully succeeds, so the consumer never decodes a
						// partial slot.
						recent_frame = num;
					} catch (IOException e) {
						e.printStackTrace();
					}	
				}
			} else {
				Log.e(TAG, "Error : Empty Buffer not found (Buffer count over flow) "+num);
			}
		}
		
		public void close(){	t_life = false;		}

		public class BufferHolder{
			byte[] buffer = new byte[DIRECT_BUFFER_MAX];
			int length = 0, ch = 0;
			boolean iframe, isP2i;
			
			BufferHolder(){}

			@Override
			protected void finalize() throws Throwable {
				buffer = null;
			}
			
			
		}
	}
	/**
	 * Matches the 16 entries of thread_terminated; monNum indexes both.
	 */
	public static final int BUFFER_HOLDER_COUNT = 16;
	private DecodeTask_DIRECT.BufferHolder[][] dBuffer;
	
	
	/**
	 * Live-monitor constructor; a channel picker gets the smaller JPEG buffer.
	 */
	ImageDecoder(MonitorInterface main, int monNum, boolean isChannelPicker){
		TAG += monNum;
		playback_monitor_checker = 1;
		render_interface = main;
		this.monNum = monNum;

		try {
			if (isChannelPicker)
				jpeg_buf = new byte[256*1000 + 28];
			else
				jpeg_buf = new byte[512*1000 + 44];
		} catch (Exception e) {
			Log.e(TAG, "ImageDecoder() Exception");
		}
	}
	
	/**
	 * Playback constructor; it allocates no jpeg_buf, so initCodec(parm) creates one if the stream
	 * is JPEG.
	 */
	ImageDecoder(PlaybackInterface main, int monNum){
		TAG += monNum;
		playback_monitor_checker = 2;
		render_interface_playback = main;
		this.monNum = monNum;
	}
	
	/**
	 * Static native setup, separate from the per-monitor codec init.
	 */
	public static void InitFFMPEG(){
		 initBasicPlayer(); 
	}
	
	/**
	 * Configures decoding from stream parameters and starts the matching path, closing any running
	 * task first. Drop rate examples: frameRate 30 gives 10; 2 gives 0, replaced by 2; 0 gives 1.
	 */
	public void initCodec(final JWebEyeParm parm){
		QUEUE_BUFFER_DROP_COUNT_RATE = (parm.frameRate / 3);
		
		if (QUEUE_BUFFER_DROP_COUNT_RATE <= 0){
			// never 0, it is used as a divisor
			QUEUE_BUFFER_DROP_COUNT_RATE = parm.frameRate > 0 ? parm.frameRate : 1;
		}

		int _width = parm.getSrc_width();
		int _height = parm.getSrc_height(); 
		enc_type = parm.getEncType();
		res = parm.getResolution();
		frame_rate = parm.frameRate;
		if((frame_rate <= 0)){
			Log.w(TAG, "Codec Init : frame rate is "+frame_rate);
			frame_rate = 1;
		}
		if(task!=null)	close();
		Log.e(TAG, "ImageDecoder Init ("+enc_type+")");
		switch(enc_type){
		case IEncType.ENC_JPEG: // jpeg
			mode = MODE_JPEG;//JPEG 
			if (jpeg_buf == null)	// close() frees it, and the playback constructor makes none
				jpeg_buf = new byte[512*1000 + 44];
			break;
		// These encodings start no task and leave mode as close() left it.
		case IEncType.ENC_WAVLET:
		case IEncType.ENC_Deferential_WAVLET:
		case IEncType.ENC_MPEG4:
		case IEncType.ENC_MPEG4P:
			break;
		case IEncType.ENC_H264: // h264
		{
			int isD1 = 0;
			// A resolution code of 4 sets isD1, but the private initCodec forces d1 to 0 before
			// the native call.
			if(res == 4)
				isD1 = 1;
			// Sizes read from an actual frame through getSizeFromFrame take priority over the
			// parameters.
			if(widthFromFrame != -1 && heightFromFrame != -1){
				mode = selectThread(parm.requestMode, widthFromFrame, heightFromFrame, isD1);
			} else {
				mode = selectThread(parm.requestMode, _width, _height, isD1);
			}
		}
			break;
		default:
			Log.e(TAG, "ImageDecoder Init Error : default case ("+enc_type+")");
			break;
		}
	}
	/**
	 * Each ImageDecoder has its own pool for executeOnExecutor.
	 */
	int corePoolSize = 60;
	int maximumPoolSize = 80;
	int keepAliveTime = 10;
	BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>( maximumPoolSize );
	ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
			corePoolSize,       // Initial pool size
			maximumPoolSize,       // Max pool size
			keepAliveTime,
			TimeUnit.SECONDS,
			workQueue);
	{	// idle threads end after keepAliveTime, so a closed decoder leaves none behind
		threadPoolExecutor.allowCoreThreadTimeOut(true);
	}
	/**
	 * Last native result; the task methods share and overwrite it.
	 */
	int ffmpeg_err;
	
	/**
	 * requestMode 0 starts the circular task, 1 the direct task; any other value starts nothing
	 * and returns -1, which equals MODE_NONE.
	 */
	private int selectThread(int requestMode, int width, int height, int d1) {
		if(extra_buf == null) extra_buf = new byte[PACKET_HEADER_LENGTH];
		//	checking for any running threads
		if(task!=null){
			close();
			task.cancel(true); 
		}
  		
		switch(requestMode){
		case 0:
        	task = new DecodeTask_CIRQUEUE(width, height, d1);
        	// Before Honeycomb, execute() is used, since executeOnExecutor does not exist there.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            	((DecodeTask_CIRQUEUE) task).executeOnExecutor(threadPoolExecutor);
	    	else ((DecodeTask_CIRQUEUE) task).execute();
			return MODE_CIRQUEUE;
		case 1:
        	task = new DecodeTask_DIRECT(width, height, d1);
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            	((DecodeTask_DIRECT) task).executeOnExecutor(threadPoolExecutor);
	    	else ((DecodeTask_DIRECT) task).execute();
			return MODE_DIRECT;
		default:
			return -1;
		}
	}

	/**
	 * Only stores the new size; the bitmap is rebuilt later, when the task calls changeImage. It
	 * returns whether the task is alive, and true in JPEG mode.
	 */
	public boolean changeImageSize(int width,int height) {
		switch(mode){
		case MODE_NONE:
		default:
			return false;
		case MODE_DIRECT:
			if(task == null || thread_terminated[monNum-1]== true)
				return false;
			((DecodeTask_DIRECT)task)._height = height;
			((DecodeTask_DIRECT)task)._width = width;
			return ((DecodeTask_DIRECT)task).t_life;
		case MODE_CIRQUEUE:
			if(task == null || thread_terminated[monNum-1]== true)	return false;
			((DecodeTask_CIRQUEUE)task)._height = height;
			((DecodeTask_CIRQUEUE)task)._width = width;
			return ((DecodeTask_CIRQUEUE)task).t_life;
		case MODE_JPEG:
			return true;
		}
	}
	
	public boolean isRunning() {
		switch(mode){
		case MODE_NONE:
		default:
			return false;
		case MODE_DIRECT:
			if(task == null || thread_terminated[monNum-1]== true)
				return false;
			return ((DecodeTask_DIRECT)task).t_life;
		case MODE_CIRQUEUE:
			if(task == null || thread_terminated[monNum-1]== true)	return false;
			return ((DecodeTask_CIRQUEUE)task).t_life;
		case MODE_JPEG:
			return true;
		}
	}

	/**
	 * Casts task to the circular type whatever mode is, so callers must use this overload only in
	 * circular mode.
	 */
	public void addPacket(DataInputStream is, int size, boolean iframe, 
			long vitc_time, long vitc_timezone, 
			boolean vitc_isDstNow, boolean vitc_isRefOnly, 
			int channel, boolean isP2i) {
		
		if (task != null) {
			((DecodeTask_CIRQUEUE) task).put(is, size, iframe, vitc_time, 
					channel, vitc_timezone, vitc_isDstNow, vitc_isRefOnly, isP2i);
		}
	}

	/**
	 * Dispatches one frame of size bytes by mode; each branch consumes exactly size bytes from the
	 * stream, whether it uses them or not.
	 */
	public void addPacket(DataInputStream is, int size, boolean iframe, 
			long time, int ch, boolean isP2i) {
		switch(mode){
		case MODE_NONE:
			for(int i=0; i<size; i++) {
				try { is.readByte(); } catch (IOException e) { e.printStackTrace(); }
			}
			break;
		case MODE_DIRECT:
			if(task!=null){
				// Direct mode keeps I-frames only; the other frames are read and thrown away.
				if(iframe){
					((DecodeTask_DIRECT)task).put(is, size, ch, iframe, isP2i);
				}
				else{
					for(int i=0; i<size; i++) {
						try { is.readByte(); } catch (IOException e) { e.printStackTrace(); }
					}
				}
			}
			break;
		case MODE_CIRQUEUE:
			if (task != null) {
				((DecodeTask_CIRQUEUE) task).put(is, size, iframe, time, ch, 0, false, false, isP2i);
			}
			if (bUseFPS) 
			{
				if (lPrevTick == 0) 
					lPrevTick = System.currentTimeMillis();
				
				nFrameCount++;
				
				if (System.currentTimeMillis() - lPrevTick >= 1000)
				{
					String strInfo = String.format("[IMAGE DECODER] %d fps", nFrameCount);
					Log.d(TAG, strInfo);
					nFrameCount = 0;
					lPrevTick = System.currentTimeMillis();
				}
			}
			break;
		// JPEG frames are decoded on the calling thread and delivered right away.
		case MODE_JPEG:
			try{
				if (jpeg_buf == null) {
					Log.e(TAG, "add Packet Error : Buffer is null");
					for (int i = 0; i < size; i++) is.readByte();
					return;
				}
				
				// Frames at or above the larger buffer size are rejected; the next check also
				// covers the smaller channel-picker buffer.
				if (size >= 512 * 1000 + 44) {
					Log.e(TAG, "===========JPEG buf size is not enough======");
					for (int i = 0; i < size; i++) is.readByte();
					return;
				}
				
				if (size < jpeg_buf.length) {
					is.readFully(jpeg_buf, 0, size);
				} else {
					for (int i = 0; i < size; i++) is.readByte();
					return;
				}

				BitmapFactory.Options option = new BitmapFactory.Options();
				if (channel_picker_checker == 1) {
					option.inSampleSize = 1;
					option.inPurgeable = true;
				} else {
					option.inSampleSize = 1;
				}
				
				Bitmap image = BitmapFactory.decodeByteArray(jpeg_buf, 0, size, option); 
				
				if (image == null) {
					Log.e(TAG, "BitmapFactory.decodeByteArray fail "+size);
					break;
				} 
				
				// Always true here, because this branch runs only in MODE_JPEG.
				boolean life = false;
				if (mode == MODE_JPEG)
					life = true;

				// Monitors 2 to 4 use their numbered callbacks; every other monNum uses
				// displayImage.
				switch (monNum) {
				case 2:
					if (playback_monitor_checker == 1)
						render_interface.displayImage2(image, life, ch);
					else if (playback_monitor_checker == 2)
						render_interface_playback.displayImage2(image, life, ch);
					break;
				case 3:
					if (playback_monitor_checker == 1)
						render_interface.displayImage3(image, life, ch);
					else if (playback_monitor_checker == 2)
						render_interface_playback.displayImage3(image, life, ch);
					break;
				case 4:
					if (playback_monitor_checker == 1)
						render_interface.displayImage4(image, life, ch);
					else if (playback_monitor_checker == 2)
						render_interface_playback.displayImage4(image, life, ch);
					break;
				default:
					if (playback_monitor_checker == 1)
						render_interface.displayImage(image, life, ch);
					else if (playback_monitor_checker == 2)
						render_interface_playback.displayImage(image, life, ch);
					break;
				}

				// The bitmap is recycled as soon as the callback returns, so the callback must
				// finish with it or copy it.
				image.recycle();
				image = null;
				option = null;
			}catch(IOException e){
				e.printStackTrace();
	    	}
			break;
		}
	}

	/**
	 * Only the circular mode has a queue to empty.
	 */
	public void clearQueue() {
		if(task != null){
			switch(mode){
			case MODE_CIRQUEUE:
				((DecodeTask_CIRQUEUE)task).clearQueue();
				break;
			}
		}
	}
	
	/**
	 * Reports the number of queued I-frames, not the total number of frames; -1 outside circular
	 * mode.
	 */
	public int QueueSize() {
		int size = -1;
		if(task != null){
			switch(mode){
			case MODE_CIRQUEUE:
				size = ((DecodeTask_CIRQUEUE)task).getIFrameCount();
				break;
			}
		}
		return size;
	}

	/**
	 * For task modes, this only cancels and clears t_life; the task's loop releases the native
	 * decoder itself on exit. It then resets mode and frees the buffers, so JPEG needs
	 * initCodec(parm) again to get a jpeg_buf.
	 */
	public void close() {
		if(task!=null){
			switch(mode){
			case MODE_DIRECT:
				((DecodeTask_DIRECT)task).cancel(true); ((DecodeTask_DIRECT)task).close();
				break;
			case MODE_CIRQUEUE:
				((DecodeTask_CIRQUEUE)task).cancel(true); ((DecodeTask_CIRQUEUE)task).close();
				break;
			default:
				task.cancel(true);
				closeMovie();
				break;
			}
			task = null;
		}
		clearQueue();
		extra_buf = null;
		mode = MODE_NONE;
		jpeg_buf = null;
		joined_buffer = null;
	}

	// ==============[FFMPEG Functions]========================================================
	private byte[] cBuffer = null;
	/**
	 * Scratch space for frames that wrap around the ring; allocated lazily at QUEUE_BUFFER_MAX
	 * bytes.
	 */
	private byte[] joined_buffer = null;
		
	static{
		// Loads the native library when the class initializes, before any native method can be
		// called.
		System.loadLibrary("decoder");
	}

	private static final String FFTAG = "WebEye_FFmpeg";
	/**
	 * Remember the res and enc_type of the last init, for the log line.
	 */
	int codec_res = 0;
	int codec_enc = 0;

	/**
	 * Wraps the native init for this monitor and sets the initCodec flag from the result; if the
	 * native call throws, the flag keeps its old value.
	 */
	private int initCodec(int width, int height, int d1) {
		// the native decoder is always initialized with d1 = 0
		d1 = 0;
		int err = 0;
		try {			
			Log.e(FFTAG, "init Codec ("+codec_res+","+codec_enc+") to ("+this.res+","+this.enc_type+") : "+ width +","+ height);
			codec_res = res;
			codec_enc = enc_type;
			err = initCodec(width, height, monNum, d1);
			if(err>=0)	
				initCodec = true;
			else {
				Log.e(FFTAG,"----------------------------------------initCodec Exception------------------------- ");
				initCodec = false;	
			}
		}catch(Exception e){
			Log.e(FFTAG, "initCodec Exception : "+err, e);
		}
		return err;
	}
	
	/**
	 * Returns -1 without calling native code until the codec is initialized, or when the native
	 * call throws.
	 */
	private int renderFrame(Bitmap img, byte[] data, int size, int deinterlace) {
		int err = -1;
		if(initCodec)
			try {	err = renderFrame(img,data,size,monNum,deinterlace);
			}
			catch(Exception e){
				Log.e(FFTAG, "renderFrame Exception : "+err, e);
			}
		return err;
	}
	/**
	 * Feeds a frame to the decoder without rendering; exceptions are swallowed and -1 is returned.
	 */
	private int dropFrame(byte[] data, int size) {
		int err = -1;
		if(initCodec)
			try {	err = dropFrame(data, size, monNum);
			}
			catch(Exception e){}
		return err;
	}
	
	/**
	 * Like renderFrame, but decodes in place at offset from, so no copy is needed.
	 */
	private int renderFrame2(Bitmap img, byte[] src, int from, int size, boolean isP2i) {
		int err = -1;
		if(initCodec)
			try {	
				int deinterlace = 0;
				if( isP2i == true)
					deinterlace = 1;
				err = renderFrame2(img, src, from, size,monNum,deinterlace);
			}
			catch(Exception e){
				Log.e(FFTAG, "renderFrame Exception : "+err, e);
			}
		return err;
	}
	private int dropFrame2(byte[] src, int from, int size) {
		int err = -1;
		if(initCodec)
			try {	err = dropFrame2(src, from, size,monNum);
			}
			catch(Exception e){}
		return err;
	}

	/**
	 * Releases this monitor's native decoder and clears initCodec, so put drains frames until the
	 * next init.
	 */
	private void closeMovie() {
		try {
			Log.d(FFTAG, "closeMovie");
			closeMovie(monNum);
			initCodec = false;
		} catch (Exception e) {
			Log.e(FFTAG, "closeMovie Exception : ", e);
		}
	}
	
	private int getWidthFromFrame(){
		return widthFromFrame;
	}
	private int getHeightFromFrame(){
		return heightFromFrame;
	}
	
	/**
	 * Must run before initCodec(parm) for the frame-derived size to be used there.
	 */
	public void getSizeFromFrame(byte[] src){
		calculateFrameSize(src);
		widthFromFrame = getFrameWidth();
		heightFromFrame = getFrameHeight();
	}
	
	private native void calculateFrameSize(byte[] buf);
	private native int getFrameWidth();
	private native int getFrameHeight();
	
	/**
	 * Static and synchronized, so one process-wide init runs at a time; the other natives take
	 * tnum (monNum) to select per-monitor decoder state.
	 */
	private static synchronized native int initBasicPlayer();
	private native int initCodec(int width, int height, int tnum, int d1);
	private native int renderFrame(Bitmap img, byte[] src, int size, int tnum, int deinterlace);
	private native int dropFrame(byte[] src, int size, int tnum);

	private native int renderFrame2(Bitmap img, byte[] src, int from, int size, int tnum, int deinterlace);
	private native int dropFrame2(byte[] src, int from, int size, int tnum);

	private native void closeMovie(int tnum);
}
