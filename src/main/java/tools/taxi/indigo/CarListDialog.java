/*
 * Runs a push-to-talk voice channel over a NetworkConnection. start opens the session and a player
 * thread. startRecording captures 8 kHz 16-bit mono microphone audio on its own thread and sends
 * it as packets whose first byte is a type: 0 for the sender name, 1 for audio, 2 for the end
 * marker. Received packets arrive through onData into a playback queue, which playLoop drains into
 * an AudioTrack while passing text packets to the ActionListener. The last received transmission
 * is also kept so that replayPending can queue it again. attach must run before start, because
 * playLoop reads audioManager.
 */
package tools.taxi.indigo;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

public class CarListDialog implements NetworkConnection.ConnectionCallback {

	private NetworkConnection session = null;
	private int streamType = AudioManager.STREAM_MUSIC;
	private AudioTrack playbackTrack = null;
	private Thread recorderThread = null;
	private Thread playerThread = null;
	private boolean recording = false;
	private boolean playing = false;
	private boolean endMarkerReceived = false;
	/**
	 * Monitor that onData and replayPending notify to wake playLoop while it waits on an empty
	 * playback queue.
	 */
	Object queueLock = new Object();
	private String senderId = UUID.randomUUID().toString();
	/**
	 * Both default to 127 and are passed to the session by start and by configure.
	 */
	private byte clientMode = Byte.MAX_VALUE;
	private byte clientType = Byte.MAX_VALUE;
	private String displayName = "аноним";
	AudioManager audioManager = null;
	int recordBufferSize = 0;
	int minBufferSize = 0;
	byte[] recordBuffer = null;
	ByteBuffer recordByteBuffer = null;
	private ActionListener listener = null;

	/**
	 * Packets waiting to be played; onData and playLoop use it from different threads, and
	 * additions and removals hold its monitor.
	 */
	LinkedList<byte[]> playbackQueue = new LinkedList<byte[]>();
	/**
	 * Copies of the packets of the most recent received transmission, kept for replayPending; the
	 * first packet after an end marker clears it.
	 */
	LinkedList<byte[]> pendingQueue = new LinkedList<byte[]>();

	/**
	 * Needs start to have run first, because minBufferSize and recordBuffer are only set there.
	 */
	private void recordAndSend(String name) {
		int numBytesRead = 0;
		int packetType = 0;
		AudioRecord recorder = null;
		// The capture buffer is ten times the minimum size, while each read takes recordBufferSize
		// bytes, which is three times the minimum.
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				minBufferSize * 10);
		recorder.startRecording();
		// A single recording is capped at ten seconds; the check near the end of the loop clears
		// recording once this time passes.
		long stopTime = System.currentTimeMillis() + 10 * 1000;
		packetType = 1;
		byte[] nameBytes = (name).getBytes();
		// The first packet has type 0 and carries the display name as text bytes; packetType 1
		// marks every audio packet after it.
		byte[] pkt = prefixType(nameBytes, (byte) 0);
		session.enqueueData(pkt, pkt.length);

		while ((!Thread.currentThread().isInterrupted())
				&& (packetType != 2)) {
			// Once the recorder is released, a read of 0 sends the end marker below.
			numBytesRead = (recorder == null) ? 0 : recorder.read(recordBuffer, 0, recordBufferSize);
			// Wrapping recordBuffer lets the samples be read and rewritten in place as
			// little-endian shorts.
			recordByteBuffer = ByteBuffer.wrap(recordBuffer);
			recordByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			ShortBuffer shortBuffer = recordByteBuffer.asShortBuffer();
				// усиление в 2 раза с ограничением диапазона
				for(int i=0; i<numBytesRead/2;i++){
					short curSample = shortBuffer.get(i);
					double amplified = curSample;
					amplified *= 2;

					// For example, a sample of 20000 doubles to 40000 and is clipped to 32767,
					// while -1000 simply becomes -2000.
					if (amplified > Short.MAX_VALUE) {
						amplified = Short.MAX_VALUE;
					} else if (amplified < Short.MIN_VALUE) {
						amplified = Short.MIN_VALUE;
					}
					shortBuffer.put(i, (short) amplified);
				}

			if (numBytesRead > 0) {
				byte[] dt = recordByteBuffer.array();
				pkt = prefixType(dt, (byte) packetType);
				// The length counts the type byte plus the bytes actually read, not the whole
				// buffer.
				session.enqueueData(pkt, numBytesRead + 1);

			} else {
				// A read of zero or less ends the transmission: the end marker is just the type
				// byte 2, and packetType 2 stops the loop.
				recording = false;
				recordByteBuffer.clear();
				pkt = prefixType(recordByteBuffer.array(), (byte) 2);
				session.enqueueData(pkt, 1);
				packetType = 2;
			}
			if (stopTime < System.currentTimeMillis())
				recording = false;
			// recorder is set to null here, so later passes skip this block and the listener hears
			// onRecordingEnded once per recording.
			if (!recording && (recorder != null)) {
				recorder.stop();
				recorder.release();
				recorder = null;
				notifyRecordingEnded();
			}
		}

	}

	@Override
	public void onConnected() {
		if(listener != null){
			listener.onStart();
		}
	}

	@Override
	public void onDisconnected() {
		if(listener != null){
			listener.onIdle();
		}
	}

	@Override
	public void onData(byte[] dt, int length) {
		// Each packet is copied and trimmed to length before it goes into either queue, so a later
		// reuse of dt by the caller cannot change them.
		synchronized (playbackQueue) {
			playbackQueue.add(Arrays.copyOf(dt, length));
		}
		synchronized (pendingQueue) {
			// Example: after 0, 1, 1, 2 arrive, the next packet 0 clears pendingQueue before it is
			// added, so the queue then holds only the new transmission.
			if (endMarkerReceived) {
				endMarkerReceived = false;
				pendingQueue.clear();
			}
			pendingQueue.add(Arrays.copyOf(dt, length));
			if (dt[0] == 2) {
				endMarkerReceived = true;
			}
		}
		// A waiting playLoop is woken only by an end marker; other packets are noticed when its
		// 15-second wait times out.
		if (dt[0] == 2) {
			synchronized (queueLock) {
				queueLock.notify();
			}
		}
	}

	public void stop() {
		if(listener != null){
			listener.onIdle();
		}
		if (session != null) {
			session.disconnect();
		}
		if (playbackTrack != null) {
			playbackTrack.stop();
		}
		if (playbackTrack != null) {
			playbackTrack.flush();
		}

		if (playbackTrack != null) {
			playbackTrack.release();
		}
		// Clearing playing makes isRunning and isStreaming return false.
		playing = false;
	}

	// первый байт пакета — его тип
	public byte[] prefixType(byte[] tmpData, byte type) {
		// Example: type 1 and data {5, 6} give {1, 5, 6}.
		byte[] result = new byte[tmpData.length + 1];
		result[0] = type;
		System.arraycopy(tmpData, 0, result, 1, tmpData.length);
		return result;
	}

	public boolean isRunning() {
		return playing;
	}

	public boolean isStreaming() {
		return playing;
	}

	public boolean isRecording() {
		return recording;
	}

	/**
	 * Stores the listener and the audio settings that playLoop uses; if nothing is playing, the
	 * listener is told at once that the channel is idle.
	 */
	public void attach(ActionListener listener, AudioManager volumeManager, int streamType) {
		this.audioManager = volumeManager;
		this.listener = listener;
		this.streamType = streamType;
		if(!playing && listener!=null){
			listener.onIdle();
		}
	}

	public void notifyRecordingEnded() {
		if(listener!=null){
			listener.onRecordingEnded();
		}
	}

	public void start(String host, int port) {

		// Buffer sizes derive from the platform minimum for 8 kHz mono 16-bit audio: reads use
		// three times it, and the record and playback buffers use ten times it.
		this.minBufferSize = AudioRecord.getMinBufferSize(8000,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

		this.recordBufferSize = 3 * minBufferSize;
		this.recordBuffer = new byte[recordBufferSize];
		this.recordByteBuffer = ByteBuffer.allocateDirect(this.recordBufferSize)
				.order(ByteOrder.LITTLE_ENDIAN);

		// The session reports back through onConnected, onDisconnected and onData.
		session = new NetworkConnection(host,port);
		session.setCallback(this);
		session.setClientInfo(senderId, clientType, clientMode);

		if(listener!=null){
			listener.onIdle();
		}

		session.open();

		this.playerThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					playLoop();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		}, "AudioPlayer Thread");
		this.playerThread.start();
		playing = true;

	}

	/**
	 * Runs on the player thread until the session stops running or the thread is interrupted;
	 * playback starts whenever the queue is non-empty and ends when it drains.
	 */
	public void playLoop(){
		playbackTrack = new AudioTrack(streamType, 8000,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				 minBufferSize * 10, AudioTrack.MODE_STREAM);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			playbackTrack.setVolume(AudioTrack.getMaxVolume());
		} else {
			playbackTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
		}

		// The volume and audio mode are saved before playback so they can be restored each time
		// the queue empties.
		int curVolume = audioManager.getStreamVolume(streamType);
		int curAudioMode = audioManager.getMode();
		playbackTrack.play();

		while (session.running && !Thread.currentThread().isInterrupted()) {
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			// Waits up to 15 seconds at a time; the return below ends the thread once the session
			// stops or the thread is interrupted.
			while (playbackQueue.size() == 0) {
				try {
					synchronized (queueLock) {
						queueLock.wait(15 * 1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();

				}
				if (Thread.currentThread().isInterrupted()
						|| !session.running) {
					return;
				}
			}

			try {
				audioManager.setStreamVolume(streamType,
						audioManager.getStreamMaxVolume(streamType), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				audioManager
						.setMode(AudioManager.MODE_NORMAL);
			} catch (Exception e) {
				e.printStackTrace();
			}

			byte[] out;
			while (true) {
				synchronized (playbackQueue) {
					if (playbackQueue.size() == 0) {
						try {
							audioManager.setStreamVolume(streamType,
									curVolume, 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							audioManager
									.setMode(curAudioMode);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
				}
				// While recording, the queue is left alone and the thread yields, so incoming
				// audio is held until the recording ends.
				if (recording == false) {
					try {
						out = playbackQueue.getFirst();
						// Type 0 packets are text: the bytes after the type byte go to the
						// listener as a message and are not played.
						if (out[0] == 0){
							byte data[] = new byte[out.length -1];

							System.arraycopy(out,1,data,0,out.length-1);
							if(listener!=null){
								listener.onMessage(new String(data));
							}
							synchronized (playbackQueue) {
							 playbackQueue.remove();}
							continue;
						}else if (out.length == 1){

							synchronized (playbackQueue) {
						         playbackQueue.remove();}
							continue;
						}
						// Audio starts after the type byte; the packet leaves the queue only once
						// write accepts some bytes.
						int wrBts = playbackTrack.write(out, 1, out.length - 1);
						if (wrBts > 0) {
							if (out[0] == 2) {
								// For an end marker that carries audio, a marker listener is set
								// that restores the saved volume and mode.
								playbackTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

									@Override
									public void onPeriodicNotification(
											AudioTrack track) {
									}

									@Override
									public void onMarkerReached(AudioTrack track) {
										try {
											audioManager.setStreamVolume(streamType,
													curVolume, 0);
										} catch (Exception e) {
											e.printStackTrace();
										}
										try {
											audioManager
													.setMode(curAudioMode);
										} catch (Exception e) {
											e.printStackTrace();
										}

									}
								});
							}
							synchronized (playbackQueue) {
							  playbackQueue.remove();
							  }
							continue;
						} else {
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}
							continue;
						}

					} catch (Exception ex) {
						// Any exception goes back to the top of the loop with the packet still
						// queued.
						ex.printStackTrace();
						continue;
					}
				} else {
					Thread.yield();
				}
			}// while-2
		}// while
	}

	/**
	 * This name is sent as the type 0 packet at the start of each recording.
	 */
	public void setDisplayName(String abonent) {
		displayName = abonent;
	}

	/**
	 * Only the low 8 bits of each value are kept, so 300 becomes 44 and 200 becomes -56. A session
	 * that is already open is updated at once.
	 */
	public void configure(String senderId, int clientType, int clientMode) {
		this.senderId = senderId;
		this.clientType = (byte) (clientType & 0xff);
		this.clientMode = (byte) (clientMode & 0xff);

		if (session != null) {
			session.setClientInfo(senderId, this.clientType,
					this.clientMode);
		}
	}

	public void startRecording() {
		// A running recording is told to stop; the new thread spins until recording is false, then
		// sets it and records.
		if (recording) {
			stopRecording();
		}
		recorderThread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (recording) {
					Thread.yield();
				}
				recording = true;
				recordAndSend(displayName);

			}
		});
		recorderThread.start();
	}

	public void replayPending() {
		// Acts only when the last packet received was an end marker and nothing is queued. The
		// kept transmission is cloned into the playback queue, so it can be replayed repeatedly,
		// and then playLoop is woken.
		if (endMarkerReceived && playbackQueue.size() == 0) {
			synchronized (playbackQueue) {
				playbackQueue.clear();
				synchronized (pendingQueue) {
					for (int i = 0; i < pendingQueue.size(); i++) {
						playbackQueue.add(pendingQueue.get(i).clone());
					}
				}
			}
			synchronized (queueLock) {
				queueLock.notify();
			}
		}
	}

	public void stopRecording() {
		recording = false;
	}

	/**
	 * onStart fires on connect; onIdle on disconnect, attach, start and stop; onRecordingEnded
	 * when the recorder is released; onMessage for each text packet.
	 */
	interface ActionListener {

		void onStart();

		void onIdle();

		void onRecordingEnded();

		void onMessage(String msg);

	}
}
