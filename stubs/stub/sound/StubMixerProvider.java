//--- Stand-in for a sound device, for machines without one (not part of the server's jar).
//--- A Java Sound MixerProvider whose one mixer hands out a SourceDataLine that takes the PCM
//--- written to it, counts its bytes and frames and prints them when the line is closed.

package stub.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StubMixerProvider extends MixerProvider {
	
	static final Mixer.Info INFO = new Mixer.Info ("stub", "stand-in", "sound device stand-in", "1") { };
	
	public Mixer.Info[] getMixerInfo () {
		return new Mixer.Info[] { INFO };
	}
	
	public Mixer getMixer (Mixer.Info info) {
		if (info != null && info != INFO)
			throw new IllegalArgumentException ();
		return new StubLine ();
	}
	
	//--- микшер и его единственная линия в одном объекте
	
	public static class StubLine implements Mixer, SourceDataLine {
		AudioFormat m_format;
		long m_bytes = 0;
		boolean m_open = false, m_running = false;
		
		public Mixer.Info getMixerInfo () { return INFO; }
		public Line.Info[] getSourceLineInfo () { return new Line.Info[] { getLineInfo () }; }
		public Line.Info[] getTargetLineInfo () { return new Line.Info[0]; }
		public Line.Info[] getSourceLineInfo (Line.Info info) { return isLineSupported (info) ? getSourceLineInfo () : new Line.Info[0]; }
		public Line.Info[] getTargetLineInfo (Line.Info info) { return new Line.Info[0]; }
		public boolean isLineSupported (Line.Info info) { return info.getLineClass ().isAssignableFrom (SourceDataLine.class); }
		/**
		 * Returns this object for any Line.Info, even an unsupported one. A real Mixer throws
		 * IllegalArgumentException for a line it does not support.
		 */
		public Line getLine (Line.Info info) { return this; }
		public int getMaxLines (Line.Info info) { return isLineSupported (info) ? AudioSystem.NOT_SPECIFIED : 0; }
		public Line[] getSourceLines () { return new Line[] { this }; }
		public Line[] getTargetLines () { return new Line[0]; }
		public void synchronize (Line[] lines, boolean maintainSync) { }
		public void unsynchronize (Line[] lines) { }
		public boolean isSynchronizationSupported (Line[] lines, boolean maintainSync) { return false; }
		
		public Line.Info getLineInfo () { return new Line.Info (SourceDataLine.class); }
		public void open () { m_open = true; }
		public void open (AudioFormat format) { open (format, AudioSystem.NOT_SPECIFIED); }
		public void open (AudioFormat format, int bufferSize) { m_format = format; m_bytes = 0; m_open = true; }
		public void close () {
			if (m_open)
				System.out.print ("[sound stand-in] line closed: " + m_bytes + " bytes, "
					+ getLongFramePosition () + " frames of " + m_format + "\n");
			m_open = false;
			m_running = false;
		}
		public boolean isOpen () { return m_open; }
		public Control[] getControls () { return new Control[0]; }
		public boolean isControlSupported (Control.Type type) { return false; }
		public Control getControl (Control.Type type) { throw new IllegalArgumentException (type.toString ()); }
		public void addLineListener (LineListener listener) { }
		public void removeLineListener (LineListener listener) { }
		
		/**
		 * Only adds len to the count and returns at once. A real SourceDataLine write blocks until
		 * the data fits in its buffer, so playback here takes no real time.
		 */
		public int write (byte[] b, int off, int len) { m_bytes += len; return len; }
		/**
		 * Returns at once, whereas a real drain blocks until the buffered data has been played.
		 */
		public void drain () { }
		public void flush () { }
		public void start () { m_running = true; }
		public void stop () { m_running = false; }
		public boolean isRunning () { return m_running; }
		public boolean isActive () { return m_running; }
		public AudioFormat getFormat () { return m_format; }
		public int getBufferSize () { return 4096; }
		public int available () { return getBufferSize (); }
		public int getFramePosition () { return (int) getLongFramePosition (); }
		public long getLongFramePosition () { return m_format == null ? 0 : m_bytes / m_format.getFrameSize (); }
		public long getMicrosecondPosition () { return m_format == null ? 0 : (long) (getLongFramePosition () * 1000000L / m_format.getFrameRate ()); }
		public float getLevel () { return AudioSystem.NOT_SPECIFIED; }
	}
}
