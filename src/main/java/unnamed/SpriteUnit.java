package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/* This class describes a unit drawn with a sprite. It holds the unit's sprite, its id, its location, its angle and velocity, its kind, its team and a timer value.
 * The sprite image is a strip of 35x35 animation frames that are referenced by their index.
 */

public final class SpriteUnit {

	public Sprite sprite; // the sprite used to represent this unit
	public int id; // the id of this unit, the user id of its player
	public int angle; // the angle last applied to the sprite
	public int velocity; // the velocity of the unit's latest record
	public int kind; // the kind of unit
	public int team; // the team this unit belongs to
	public boolean facingRight; //true if the unit is facing right, otherwise false (left)
        private final String[] imagePaths={"/phoenix.png","/tank.png","/scout.png"};//the images holding the animation frames, selected by index
	public int timer; // general state value of the unit, set on creation and on reset

	public SpriteUnit(int index, int id, int team, int kind, int x, int y, int angle, int velocity, int w, int timer){
		this.id = id;
		this.team = team;
		this.kind = kind;
		facingRight = true; // a new unit faces right until a reset turns it
		this.velocity = velocity;
		Image image = null;
		try {
			image = Image.createImage(imagePaths[index]);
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
	 *  void reset(int angle, int velocity, int x, int y, int right, int w, int timer)
		Description: This function updates the unit from a new record. It moves the sprite to (x, y), applies "angle" to it
		and loads the velocity and timer variables.
		Parameters: angle (the rotation of the sprite), velocity (the velocity), x (the x position), y (the y position), right (1 if facing right), w (unused), timer (the timer)
	 */
	public final void reset(int angle, int velocity, int x, int y, int right, int w, int timer){
		this.velocity = velocity;
		facingRight = right == 1;
		// The sprite and its image strip are kept from construction.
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
		this.angle = angle;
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
