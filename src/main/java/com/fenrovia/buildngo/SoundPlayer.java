/*
 * Plays short sound effects through a SoundPool at an adjustable volume. The constructor creates a
 * pool of up to four simultaneous streams on the music stream and loads one raw resource, mapping
 * its resource id to the pool's sample id. play looks that id up and plays the sample once at the
 * current volume. release frees the pool and sets it to null, so play must not be called
 * afterwards.
 */
package com.fenrovia.buildngo;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundPlayer 
{
	  private SoundPool soundPool = null;
	  private HashMap   soundIds  = new HashMap ();
	  private float     volume    = 0.99f;
	  
	  public SoundPlayer( Context context )
	  {
		  soundPool = new SoundPool( 4, AudioManager.STREAM_MUSIC, 0 );
	      soundIds.put( R.raw.bloop3, soundPool.load( context, R.raw.bloop3,  1 ) ); 
	  }
	  
	  public void release()
	  {
		  this.soundPool.release();
		  this.soundPool = null;
	  }
	  
	  public void setVolume( int vol )
	  {
		  // Maps a 0 to 10 scale to pool volume: 5 gives 0.49 and 10 gives 0.99, while 0 gives
		  // -0.01, which is clamped to 0.
		  volume = ( ( vol / 10.0f ) - 0.01f);
		  if( volume < 0.0f )
		  {
			  volume = 0.0f;
		  }
		  
		  if( volume > 0.99f )
		  {
			  volume = 0.99f;
		  }
	  }	  
	  
	  public void play( int soundId )
	  {
		  // Only the id loaded in the constructor is present. Any other id returns null, and
		  // unboxing that null into int throws NullPointerException.
		  int id = (Integer)this.soundIds.get( soundId );
		  // Same volume on both channels, priority 0, no loop, normal playback rate.
		  soundPool.play(id, volume, volume, 0, 0, 1.0f);		  
	  }
}
