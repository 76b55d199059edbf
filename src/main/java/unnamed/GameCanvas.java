package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable 
{
	public static int keyState;
	/**
	 * The loop in run() exits once this no longer refers to the running thread, so setting it to
	 * null or starting a new thread ends the old loop.
	 */
	private static volatile Thread gameThread;
	private static volatile boolean paused;

    public final synchronized void start() 
    {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final synchronized void stop() 
    {
        gameThread = null;
        notify();
    }

    public final synchronized void pause() 
    {
        paused=true;
    }

    public final synchronized void resume() 
    {
        paused=false;
		notify();
    }

	public final synchronized void paint(Graphics g) 
	{
		g.setClip(0,0,120,160);
		CNM.paintGame(g);
	}

    public final void run() 
    {
		long stepTime;
		int sleepDelay = 83;
	    
		Thread t = Thread.currentThread();
	    // Each check against gameThread lets stop() or a fresh start() end this thread after its
	    // current step.
	    while (t == gameThread) 
		{
			while(paused && t == gameThread)
			{
				try
				{
					synchronized(this)
					{
						wait();
					}
				}
				catch(Exception e)
				{
				}
			}
			// This is reached if stop() woke the wait while paused; the outer loop test then ends
			// the thread.
			if (paused)
				continue;
	    
			stepTime = System.currentTimeMillis();

			synchronized(this)
			{
				CNM.updateGame();
			}
	    	
			// Skips the repaint when stop() ran during the update.
			if (t != gameThread)
				break;
	    
			repaint();
			serviceRepaints();

			// For example, 30 ms of update and paint leaves a wait of 83 - 30 = 53 ms, about 12
			// frames a second; waiting on this monitor lets stop() or resume() cut it short.
			stepTime = System.currentTimeMillis() - stepTime;
	    
			if (stepTime < sleepDelay)
			{
				try 
				{
					synchronized(this)
					{
						wait(sleepDelay - stepTime);
					}
				} 
				catch(Exception e) 
				{
				}
			} 
			else 
			{
				Thread.yield();
			}
		}
    }

	// Maps the number keys 2, 4, 5, 6 and 8 to game actions.
	public final int getGameAction(int keyCode)
	{
		switch (keyCode)
		{
			case KEY_NUM5: {return GameCanvas.FIRE;}
			case KEY_NUM4: {return GameCanvas.LEFT;}
			case KEY_NUM6: {return GameCanvas.RIGHT;}
			case KEY_NUM8: {return GameCanvas.DOWN;}
			case KEY_NUM2: {return GameCanvas.UP;}
			default: {return super.getGameAction(keyCode);}
		}
	}
	
	/**
	* Returned integer is a bitmask of the pressed key
	* 0 is set to 1 to represent up key
	* 1 is set to 1 to represent down key
	* 2 is set to 1 to represent left key
	* 3 is set to 1 to represent right key
	* 4 is set to 1 to represent fire key
	* 5 is set to 1 to represent # key
	* 6 is set to 1 to represent * key
	* 7 is set to 1 to represent 1 key
	* 8 is set to 1 to represent 3 key
	*/
	public final static int getKeyMask(int keyCode)
	{
		int gameAction;
		gameAction = CNM.gameCanvas.getGameAction(keyCode);
		if (gameAction == GameCanvas.UP)
			return 1;
		if (gameAction == GameCanvas.DOWN)
			return 2;
		if (gameAction == GameCanvas.RIGHT)
			return 8;
		if (gameAction == GameCanvas.LEFT)
			return 4;
		if (gameAction == GameCanvas.FIRE)
			return 16;
		// These keys have no game action, so the raw key code is tested.
		if (keyCode == KEY_POUND)
			return 32;
		if (keyCode == KEY_STAR)
			return 64;
		if (keyCode == KEY_NUM1)
			return 128;
		if (keyCode == KEY_NUM3)
			return 256;
		return 0;
	}

	private final static int normalizeKey(int keyCode) {
		return keyCode;
	}
    
    public final synchronized void keyPressed(int keyCode) 
    {
		int key = normalizeKey(keyCode);
		// -21 and -20 are the left and right soft keys
		if (key == -21)
			CNM.handleSoftKey(0);
		else if (key == -20)
			CNM.handleSoftKey(1);
		else
		{
			keyState |= getKeyMask(key);
			CNM.handleKeyEvent(key);
		}
    }

    // Called by a system thread of the event loop when a keypad button is released.
    public final void keyReleased(int keyCode) 
    {
		// Not synchronized, so it can race with keyPressed() on keyState.
		keyState &= ~getKeyMask(keyCode);
	}

    public final int getHeight() 
    {
		return 160;
    }
    
    public final void hideNotify() 
    { 
        pause();
		// Clears held keys, since releases are not delivered while hidden.
		keyState = 0;
    }
    
    public final void showNotify() 
    { 
        resume();
    }
}
