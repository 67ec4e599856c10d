package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/* This class describes a unit drawn with a sprite. It holds the unit's sprite, its location, its kind, its team and a timer value.
 * The sprite image is a strip of 35x35 animation frames that are referenced by their index.
 */

public final class SpriteUnit {

	public Sprite sprite; // the sprite used to represent this unit
	public int kind; // the kind of unit
	public int team; // the team this unit belongs to
	public boolean facingRight; //true if the unit is facing right, otherwise false (left)
        private final String[] imagePaths={"/phoenix.png","/tank.png","/scout.png"};//the images holding the animation frames, selected by index
	public int timer; // general state value of the unit, set on creation and on reset

	public SpriteUnit(int tm,int index,int id_frame, int t, int angle,int x, int y, int right, int w, int timer){
		team = tm;
		kind = t;
		facingRight = right == 1;
		Image image = null;
		try {
			image = javax.microedition.lcdui.Image.createImage(imagePaths[index]);
		} catch (Exception e) {
			//image = null if the image could not be found
			System.out.println(imagePaths[index] + " is null");
		}
		//list of frames, frame dimensions are 35x35
		sprite = new Sprite(image, 35, 35);
		// Anchors the position at the bottom centre of the frame, (17, 34), so x and y place the
		// unit's base, and rotation and mirroring turn about that point.
		sprite.defineReferencePixel(35/2, 35 - 1);
		sprite.setRefPixelPosition(x,y);
		// Must come after facingRight is set, because applyAngle reads it to choose the mirror.
		applyAngle(angle);
		this.timer = timer;
	}
	/*
	 *  void reset(int t, int angle, int x, int y, int right, int w, int timer)
		Description: This function reuses the unit for another kind. It moves the sprite to (x, y), applies "angle" to it
		and loads the timer variable with "timer".
		Parameters: t (the kind), angle (the rotation of the sprite), x (the x position), y (the y position), right (1 if facing right), w (unused), timer (the timer)
	 */
	public final void reset(int t, int angle, int x, int y, int right, int w, int timer){
		kind = t; 
		facingRight = right == 1;
		// The sprite and its image strip are kept, so a new kind still draws with the strip chosen
		// at construction.
		sprite.setRefPixelPosition(x,y);
		applyAngle(angle);
		this.timer = timer;
	}
	/*
	 *  private void applyAngle(int angle)
		Description: This function applies an angle of rotation to the sprite
		Parameters: angle (the rotation of the sprite).
		The remainder of the angle divided by 90 selects the frame: 0 gives frame 0, 30 gives frame 1 and 60 gives frame 2.
		The angle divided by 90 selects the transform: none, 270, 180 or 90 degrees of rotation.
		If the unit is not facing right, the transform is replaced by a horizontal mirror.
	*/
	private void applyAngle(int angle){
		// For example, angle 120 gives remainder 30, so frame 1, and quotient 1, so a 270 degree
		// transform. Negative angles give negative remainders and keep the frame.
		switch(angle%90){
		case 0:{sprite.setFrame(0);break;}
		case 30:{sprite.setFrame(1);break;}
		case 60:{sprite.setFrame(2);break;}
		default:{break;} // frame is left unchanged
		}
		// Angles of 360 or more, or -90 and below, keep the previous transform.
		switch(angle/90){
		case 0:{sprite.setTransform(Sprite.TRANS_NONE);break;}
		case 1:{sprite.setTransform(Sprite.TRANS_ROT270);break;}
		case 2:{sprite.setTransform(Sprite.TRANS_ROT180);break;}
		case 3:{sprite.setTransform(Sprite.TRANS_ROT90);break;}
		default:{break;} // transform is left unchanged
		}
		if (!facingRight) // if not facing right, need to apply horizontal mirror
			sprite.setTransform(Sprite.TRANS_MIRROR);
	}
 
}
