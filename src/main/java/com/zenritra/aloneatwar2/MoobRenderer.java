/*
 * Drives the game's frame loop on the GL thread and serves as the Java side of a polling exchange
 * with native code. Each frame it passes queued touches to native code. It then asks for pending
 * sound stops, sound plays, looping sounds, a score, achievement ids and action requests, and acts
 * on each before nativeRender draws. Sounds are MediaPlayer objects built lazily from mp3 files
 * under DemoActivity.FULL_PATH and cached in a static array indexed by SoundList ordinal. Surface
 * creation and size changes update the screen size in DemoActivity and reach native code.
 */
package com.zenritra.aloneatwar2;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.zenritra.InfinitAPI;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MoobRenderer implements GLSurfaceView.Renderer
{
	private Context context;
	private static final String TAG = "Renderer";

	/**
	 * Shared by all renderers; a slot stays null until its sound is first played.
	 */
	static MediaPlayer[] sounds;
	
	static int send_score_id = 0;
	static int Ad_hide_id_action = 0;
	/**
	 * 0 when no music should be playing, otherwise the Night_Cave_96 ordinal, which returnMusic
	 * checks before resuming.
	 */
	private int curMusic = 0;

	/**
	 * Native code names requests by ordinal, so the constants must keep their order; only
	 * VCL_OpenLeaderboards is acted on in onDrawFrame.
	 */
	enum VoidCallList {VCL_none,VCL_OpenDialogName,VCL_GetScores,VCL_OpenOF,VCL_OpenLeaderboards,VCL_OpenAchievements,VCL_OpenMoreApps,VCL_Heyzap,VCL_Buy,VCL_ShowAds,VCL_HideAds,VCL_InitJava};
	/**
	 * Ordinals are the sound ids exchanged with native code and the indexes into sounds. SND_none
	 * holds 0, meaning nothing, and inserting a constant shifts every later id; for example
	 * SND_arrow_hit is 2 and maps to arrow_hit.mp3.
	 */
	enum SoundList {SND_none,
		SND_Night_Cave_96,
		SND_arrow_hit,
		SND_arrow_missed,
		SND_bird_die,
		SND_bomb_explode,
		SND_dog_attack_1,
		SND_dog_die,
		SND_dog1,
		SND_dragon_die,
		SND_dragon_fire,
		SND_dragon_fireball,
		SND_earthquake,
		SND_enemy_archer_die,
		SND_enemy_axe_die,
		SND_enemy_boss_die,
		SND_enemy_boss_hit,
		SND_enemy_shoot,
		SND_enemy_sword_hit,
		SND_granade_explosion,
		SND_granade_throw,
		SND_lighting_strike,
		SND_player_die,
		SND_player_shoot,
		SND_num
	};
	
	/**
	 * Achievement ids from nativeAchivments are compared with these ordinals, with 0 taken by
	 * ACH_none.
	 */
	enum AchivList {ACH_none,ACH_First_blood,ACH_Private_Soldier,ACH_Sergeant,ACH_Major,ACH_Colonel,ACH_General,ACH_HeadShot,ACH_Archer,ACH_Sniper,ACH_Bringer_of_War,ACH_Robin_Hood,ACH_Yeah_Baby,ACH_Lets_rock,ACH_Bomber_man,ACH_Demolition_man,ACH_Pyromaniac,ACH_Lucky_man,ACH_World_Shaker,ACH_Lightning_master,ACH_Master_of_dragons,ACH_Healer,ACH_Dogs_hunter,ACH_Dragon_hunter,ACH_Sorcerer_killer,ACH_Air_alarm};

	public MoobRenderer (Context context)
	{
		this.context = context;
		Log.i(TAG, "MoobRenderer (Context context)");		
				
		// Indexed directly by sound id. The 30 slots cover SoundList ordinals 1 to 23, and an id
		// of 30 or more would throw.
		// The players of an earlier renderer can no longer be reached, so they are released.
		if(sounds != null)for(MediaPlayer old : sounds)if(old != null)old.release();
		sounds = new MediaPlayer [30];
		for(int _id = 0;_id < 30; _id++ )sounds[_id] = null;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{	
		
		// The size is cleared until onSurfaceChanged reports the real one. GLSurfaceView calls
		// this again whenever the EGL context is recreated, so nativeInit may run more than once.
		DemoActivity.g_iScreenWidth=0;
			DemoActivity.g_iScreenHeight=0;
			Log.i(TAG, "onSurfaceCreated = " + DemoActivity.FULL_PATH);
            nativeInit(DemoActivity.FULL_PATH);			
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{	
		// Runs after onSurfaceCreated and again on every size change, such as a rotation.
		DemoActivity.g_iScreenWidth  = w;
		DemoActivity.g_iScreenHeight = h;
		nativeResize(w, h);
	}
	
	private void createSound(int _id)
	{
		Log.d(TAG, "createSound");
		// Players are cached: once a slot holds a player, later calls do nothing, even if loading
		// that player failed.
		if(sounds[_id]==null)
		{
			Log.d(TAG, "sounds[_id]==null");

			String PATH_TO_FILE = "";
			// An id with no match leaves the path empty, so setDataSource and prepare fail and
			// only print stack traces.
			if(_id == SoundList.SND_Night_Cave_96.ordinal()) PATH_TO_FILE = DemoActivity.FULL_PATH + "Night_Cave_96.mp3";
			if(_id == SoundList.SND_arrow_hit.ordinal()) PATH_TO_FILE = DemoActivity.FULL_PATH + "arrow_hit.mp3";
			if(_id == SoundList.SND_arrow_missed.ordinal()) PATH_TO_FILE = DemoActivity.FULL_PATH + "arrow_missed.mp3";
			if(_id == SoundList.SND_bird_die.ordinal()) PATH_TO_FILE = DemoActivity.FULL_PATH + "bird_die.mp3";
			if(_id == SoundList.SND_bomb_explode.ordinal()) PATH_TO_FILE = DemoActivity.FULL_PATH + "bomb_explode.mp3";
			if(_id == SoundList.SND_dog_attack_1.ordinal()) PATH_TO_FILE = DemoActivity.FULL_PATH + "dog_attack_1.mp3";
			if(_id == SoundList.SND_dog_die.ordinal()) PATH_TO_FILE = DemoActivity.FULL_PATH + "dog_die.mp3";
			if(_id == SoundList.SND_dog1.ordinal()) PATH_TO_FILE = DemoActivity.FULL_PATH + "dog1.mp3";
			if(_id == SoundList.SND_dragon_die.ordinal()) PATH_TO_FILE = DemoActivity.FULL_PATH + "dragon_die.mp3";
			if(_id == SoundList.SND_dragon_fire.ordinal()) PATH_TO_FILE = DemoActivity.FULL_PATH + "dragon_fire.mp3";
			if(_id == SoundList.SND_dragon_fireball.ordinal()) PATH_TO_FILE = DemoActivity.FULL_PATH + "dragon_fireball.mp3";
			if(_id == SoundList.SND_earthquake.ordinal()) PATH_TO_FILE = DemoActivity.FULL_PATH + "earthquake.mp3";
			if(_id == SoundList.SND_enemy_archer_die.ordinal()) PATH_TO_FILE = DemoActivity.FULL_PATH + "enemy_archer_die.mp3";
			if(_id == SoundList.SND_enemy_axe_die.ordinal()) PATH_TO_FILE = DemoActivity.FULL_PATH + "enemy_axe_die.mp3";
			if(_id == SoundList.SND_enemy_boss_die.ordinal()) PATH_TO_FILE = DemoActivity.FULL_PATH + "enemy_boss_die.mp3";
			if(_id == SoundList.SND_enemy_boss_hit.ordinal()) PATH_TO_FILE = DemoActivity.FULL_PATH + "enemy_boss_hit.mp3";
			if(_id == SoundList.SND_enemy_shoot.ordinal()) PATH_TO_FILE = DemoActivity.FULL_PATH + "enemy_shoot.mp3";
			if(_id == SoundList.SND_enemy_sword_hit.ordinal()) PATH_TO_FILE = DemoActivity.FULL_PATH + "enemy_sword_hit.mp3";
			if(_id == SoundList.SND_granade_explosion.ordinal()) PATH_TO_FILE = DemoActivity.FULL_PATH + "granade_explosion.mp3";
			if(_id == SoundList.SND_granade_throw.ordinal()) PATH_TO_FILE = DemoActivity.FULL_PATH + "granade_throw.mp3";
			if(_id == SoundList.SND_lighting_strike.ordinal()) PATH_TO_FILE = DemoActivity.FULL_PATH + "lighting_strike.mp3";
			if(_id == SoundList.SND_player_die.ordinal()) PATH_TO_FILE = DemoActivity.FULL_PATH + "player_die.mp3";
			if(_id == SoundList.SND_player_shoot.ordinal()) PATH_TO_FILE = DemoActivity.FULL_PATH + "player_shoot.mp3";
			
		    Log.d(TAG, "PATH_TO_FILE = "  + PATH_TO_FILE);
			sounds[_id] = new MediaPlayer();
			
			
			// prepare is synchronous, so the first play of each sound reads its file on the GL
			// thread.
			try {
				sounds[_id].setDataSource(PATH_TO_FILE);
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
				
			}
			catch (IllegalStateException e1) {
				e1.printStackTrace();
				
			}
			catch (IOException e1) {
				e1.printStackTrace();
				
			}
			
			try {
				sounds[_id].prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				
			} catch (IOException e) {
				e.printStackTrace();
				
			}
			
		}
		
	}
	
	private void playSound(int _id)
	{
		// Remembering the music id lets returnMusic resume it after stopMusic.
		if(_id == SoundList.SND_Night_Cave_96.ordinal()) curMusic = _id;
		createSound(_id);
		// Rewinding first makes a repeated request restart the sound from the beginning.
		sounds [_id].seekTo(0);
		sounds [_id].start();
	}
	
	private void stopSound(int _id)
	{
		// Unlike stopMusic, this clears curMusic, so returnMusic will not bring the music back.
		if(_id == SoundList.SND_Night_Cave_96.ordinal()) curMusic = 0;
		if(sounds [_id] != null)sounds [_id].pause();
	}

    public void stopMusic()
    {
	   int _id = SoundList.SND_Night_Cave_96.ordinal();
	   if(sounds [_id] != null)sounds [_id].pause();
    }
	
    public void returnMusic()
    {
     // Resumes only music that was started and not stopped through stopSound. It restarts from the
     // beginning because playSound rewinds.
     if(curMusic > 0)
     {
 		int _id = SoundList.SND_Night_Cave_96.ordinal();
		createSound(_id);
		playSound(_id);
     }
    }
    
   	private void saveScoresToLeaderBoard(int score,int board) {
		InfinitAPI.sendScore(score);
        Log.i(TAG,"send score " + score);
	}
    

	private void openAchivments(int _id)
	{
		if(_id == AchivList.ACH_First_blood.ordinal()) {}
		if(_id == AchivList.ACH_Private_Soldier.ordinal()) {}
		if(_id == AchivList.ACH_Sergeant.ordinal()) {}
		if(_id == AchivList.ACH_Major.ordinal()) {}
		if(_id == AchivList.ACH_Colonel.ordinal()) {}
		if(_id == AchivList.ACH_General.ordinal()) {}
		
		if(_id == AchivList.ACH_HeadShot.ordinal()) {}
		if(_id == AchivList.ACH_Archer.ordinal()) {}
		if(_id == AchivList.ACH_Sniper.ordinal()) {}
		if(_id == AchivList.ACH_Bringer_of_War.ordinal()) {}
		if(_id == AchivList.ACH_Robin_Hood.ordinal()) {}
		
		if(_id == AchivList.ACH_Yeah_Baby.ordinal()) {}
		if(_id == AchivList.ACH_Lets_rock.ordinal()) {}
		if(_id == AchivList.ACH_Bomber_man.ordinal()) {}
		if(_id == AchivList.ACH_Demolition_man.ordinal()) {}
		if(_id == AchivList.ACH_Pyromaniac.ordinal()) {}
		
		if(_id == AchivList.ACH_Lucky_man.ordinal()) {}
		if(_id == AchivList.ACH_World_Shaker.ordinal()) {}
		if(_id == AchivList.ACH_Lightning_master.ordinal()) {}
		if(_id == AchivList.ACH_Master_of_dragons.ordinal()) {}
		if(_id == AchivList.ACH_Healer.ordinal()) {}
		
		if(_id == AchivList.ACH_Dogs_hunter.ordinal()) {}
		if(_id == AchivList.ACH_Dragon_hunter.ordinal()) {}
		if(_id == AchivList.ACH_Sorcerer_killer.ordinal()) {}
		if(_id == AchivList.ACH_Air_alarm.ordinal()) {}
		
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{

        int index = 0;
        while(true){
        	// Drains the list from the front: after a removal index drops to -1 and the increment
        	// brings it back to 0, so element 0 is read on each pass until the list is empty. With
        	// an empty list, index becomes 1 and the loop ends at once.
        	if(MoobGLSurface.touch_list.size()>0){
        		nativeTouch(MoobGLSurface.touch_list.get(index).act, MoobGLSurface.touch_list.get(index).x, MoobGLSurface.touch_list.get(index).y, MoobGLSurface.touch_list.get(index).id);
	       		MoobGLSurface.touch_list.remove(index);
	            index--;
	       	}
        	index++;
        	if(index>=MoobGLSurface.touch_list.size())break;
        }
        
        // Only one stop request is taken per frame, while play requests below are polled until
        // native code returns exactly 0; a negative id is skipped and polling goes on.
        int stop_sound_id = nativeStopSound();
        if(stop_sound_id>0)
        {
        	stopSound(stop_sound_id);
        }
        
        boolean exit = false;
        while(exit == false)
        {
        	int play_sound_id = nativePlaySound();
            if(play_sound_id>0)
            {
           	playSound(play_sound_id);
            }
            if(play_sound_id == 0) exit = true;
        }
        
		// One looping request per frame. The looping flag is set after start and stays on the
		// cached player for later plays of the same id.
		int play_sound_loop_id = nativePlaySoundLoop();
        if(play_sound_loop_id>0)
        {
           	playSound(play_sound_loop_id);
           	sounds [play_sound_loop_id].setLooping(true);
        }
        
        // Only the first score value is read, and a positive one is sent through InfinitAPI.
        int score_l1 = nativeScoreL1();
        if(score_l1>0)      
        {
        	Log.i(TAG,"score_l1 = " + score_l1);
        	saveScoresToLeaderBoard(score_l1, 0);
        }
        
        exit = false;
        while(exit == false)
        {
            int achivments_id = nativeAchivments();
            if(achivments_id>0)
            {
            	Log.i(TAG,"achivments_id = " + achivments_id);
            	openAchivments(achivments_id);
            }
            if(achivments_id == 0) exit = true;
        }
        
        exit = false;
        while(exit == false)
        {
            // Unlike the loops above, this one also stops on a negative id.
            int void_call_id = nativeVoidCall();
            if(void_call_id>0)
            {
               if(void_call_id == VoidCallList.VCL_OpenOF.ordinal())
               {
				} 
               
               if(void_call_id == VoidCallList.VCL_OpenLeaderboards.ordinal())
               {
            	   // DemoActivity.context must be an Activity, since it is cast here.
            	   InfinitAPI.launchLeaderboardView((Activity)DemoActivity.context);
               }
               if(void_call_id == VoidCallList.VCL_OpenAchievements.ordinal())
               {
				} 
            }
            else exit = true;
        }
        
		// Rendering comes last, so native code has already received this frame's touches and
		// handed over its sound and action requests.
		nativeRender();
	}

	private static native void nativeResize(int w, int h);
	private static native void nativeRender();
	private static native void nativeInit(String str);
	private static native void nativeTouch(int action,int x, int y, int id);
	private static native void nativeInitGL();
	private static native int nativeStopSound();
	private static native int nativePlaySound();
	private static native int nativePlaySoundLoop();
	private static native int nativeVoidCall();
	private static native int nativeOpenLeaderboard();
	private static native int nativeScoreL1();
	private static native int nativeScoreL2();
	private static native int nativeScoreL3();
	private static native int nativeBuyFeatureCoins();
    private static native int nativeGameFeed();
	private static native int nativeDaily();
	private static native int nativeSendScore();
	private static native int nativeTellaFriend();
	private static native int nativeOpenFaceBook();
	private static native int nativeOpenTwitter();
	private static native int nativeVideo();
	private static native int nativeAchivments();
	private static native int nativeHeyzap();
	private static native void nativeFaceBookComplete();

}
