/*
 * Acts as a tutorial prompt. Once the hero stands in its area, or it is forced, it becomes Game's
 * active actor and starts its script. start() then builds a list of prompt entries, each waiting
 * for a set of key bits. applyFlags() uses up key presses until an entry's keys are all pressed,
 * then moves to the next entry. paint() draws the current prompt and, after the last one, shows a
 * closing line, finishes and switches screen. All coordination goes through Game and Input static
 * fields, and the saved state writes nothing.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class Dialogue extends Actor {			
	public boolean forced = false;
	
	
	public int[][] entries = null;
	
	
	public byte current = 0;

	private static final short[] BOX = { 0, 37, 400, 22 };
	
	
	/**
	 * Script type codes 101, 102 and 104 select readiness, activation and finishing; any other
	 * type reports done by returning true.
	 */
	public final boolean execute() {			
		switch (Game.scriptTypes[data[0]]) {
		case 101:
			return isReady();
		case 102:
			return activate();
		case 104:
			return canFinish();
		}
				
		return true;
	}

	public final void writeState(DataOutputStream dos) {
	}

	public final void readState(DataInputStream dis) {
	}		
	
	
	public final boolean isReady() {
		return isBusy() ? false : true;
	}		

	
	/**
	 * Returns true on every path, so whether it took over shows only in Game.activeActor. Outside
	 * its area and not forced, it changes nothing.
	 */
	public final boolean activate() {		
		if (Game.activeActor == this) return true;
					
		Actor p = Game.hero; short[] area = getArea();
		
		if (!forced && !Util.inRect(p.data[8], p.data[9], area)) return true;
		
		// If a different actor is already active, that actor gets status -1 and this one takes
		// attribute 128 before taking over.
		if (Game.activeActor != null && Game.activeActor != this) {
			Game.activeActor.status = -1;
			addAttribute(128);			
		}
		
		Game.activeScript = Game.findScript(data[1]);
		Game.activeActor = this;
		Game.activeStep = -1;
		
		if (Game.hero.isState(8)) {
			Game.hero.startTurn((short) 0);
		}
		
		Input.reset();	
				
		return true;
	}
	
	public final void start() { 
		current = 0;
		// The tutorial's step (Game.tutorialStep) is the number of its current entry.
		Game.tutorialStep = 1;
		// Each entry has three values read from data: a text index, the key bits required to
		// advance, and a third value.
		entries = new int[data[17]][3];
		for (int i = 0; i < entries.length; i++) {
			entries[i][0] = data[19 + i*3];
			entries[i][1] = parseFlags(data[20 + i*3]);
			entries[i][2] = data[21 + i*3];			
		}			
		Game.activeDialogue = this;
		Game.gotoScreen((byte) 3);
	}
	
	
	public final boolean canFinish() {	
		return true;
	}
	
	
	public final void paint(Graphics g) {
		Util.fillAlphaRect(g, BOX[0], BOX[1], BOX[2], BOX[3], 0xac000000);
			
		if (this.current < entries.length)
		{
			String txt = Game.texts[entries[current][0]];
			// Text width is estimated at 12 pixels per character.
			int    wdt = txt.length() * 12;
			
			// text wider than the box scrolls, shorter text blinks
			if (wdt > BOX[2]) {
				// While scrolling, timer runs from -200 to the text width + 200 in steps of 2.
				// Drawing at x = 200 - timer starts the text at the box's right edge (x = 400) and
				// moves it left until all of it has passed out.
				timer += 2;
				if (timer > wdt + (BOX[2] >> 1)) timer = (short) -(BOX[2] >> 1);
				Util.drawClippedText(g, txt, (short) (-timer + (BOX[2] >> 1)), BOX, Graphics.VCENTER | Graphics.LEFT,
						0xffffff);
			} else {
				// Timer cycles 0..10. Values 5 to 10 draw white and 0 to 4 draw the other colour,
				// so the prompt blinks once every 11 frames.
				if (timer++ >= 10) { timer = 0; }							
				Util.drawClippedText(g, txt,	(short) 0, BOX, Graphics.HCENTER | Graphics.VCENTER,
					timer >= 5 ? 0xffffffff : 0x2ff6ef);
			}
		}
		else
		{
			// applyFlags resets timer to 0 on the last entry's key, so the closing text data[18]
			// shows for 16 frames (timer 0..15). If data[18] is 0 or less, it finishes at once.
			if (timer++ <= 15 && data[18] > 0) {
				Message.drawTextLine(g, Game.texts[data[18]], 200, 180, Graphics.HCENTER | Graphics.TOP, 0xffffffff);
				return;
			}
			finish();
			Game.activeDialogue = null;
			Game.gotoScreen((byte) 7);
		}					
	}
	
	
	public final void applyFlags(int val) {		
		// When every entry is done, or data[16] is 0, keys pass straight through to input.
		if (current >= entries.length
				|| data[16] == 0) {
			Input.keys |= val;
		}
		// After the last entry there is none left to advance.
		if (current >= entries.length) return;
		
		// Example: an entry needs 0x30 (text "01"). Pressing 0x10 leaves 0x20; pressing 0x20 then
		// clears it, which advances current and sets tutorialStep to current + 1. Keys the entry
		// does not need are dropped when data[16] is not 0.
		if ((val & entries[current][1]) == 0) return;
		
		Input.keys |= val;
		entries[current][1] &= ~val;
		if (entries[current][1] == 0) {
			this.current++;
			Game.tutorialStep = (byte) (current + 1);
		}
		
		this.timer = 0;
	}		
	
	
	/**
	 * Each recognised character ORs in one key bit. Other characters are ignored and repeats
	 * change nothing, so "0a" gives 0x1010.
	 */
	public static final int parseFlags(int idx) {		
		int bits = 0;
		
		String txt = Game.texts[idx];
		for (int i = 0; i < txt.length(); i++)
		{
			switch (txt.charAt(i))
			{						
			case '0':
				bits |= 0x10;
				break;	
			case '1':
				bits |= 0x20;
				break;
			case '2':
				bits |= 1;
				break;
			case '3':
				bits |= 0x40;
				break;
			case '4':
				bits |= 4;
				break;
			case '5':
				bits |= 0x4000;
				break;
			case '6':
				bits |= 8;
				break;
			case '7':
				bits |= 0x100;
				break;
			case '8':
				bits |= 2;
				break;
			case '9':
				bits |= 0x200;
				break;
			case 'a':
				bits |= 0x1000;
				break;
			case 'b':
				bits |= 0x2000;
				break;
			}			
		}		
		
		return bits;
	}			
}
