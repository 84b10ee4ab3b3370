public class Diver {
	private DiverCanvas canvas	=	null;
	private	int[]		swayOffsets	=	new int[]	{ 0, -1, 0, 1 };

	private int		level	=	0;
	public int		posX	=	0;
	public int		posY	=	0;
	private int		originX	=	0;
	private int		originY	=	0;
	private	int		speed	=	0;
	private	int		startFrame	=	0;
	public int		frame	=	0;
	private int		timer	=	0;
	private boolean finished		=	false;
	private int		leftX		=	0;
	private int		ceilingY		=	0;

	public Diver ( int left, int ceiling ) {
		leftX = left ;
		ceilingY = ceiling ;

		level	=	0;
		originX	=	0;
		originY	=	0;
		posX	=	originX;
		posY	=	originY;
		speed	=	0;
		startFrame	=	0;
		frame	=	startFrame;
		timer	=	0;
		finished	=	false;
	}
	
	public void configure( int x, int y, int l, int s, int f ) {
		level	=	l;
		originX	=	x;
		originY	=	y;
		posX	=	originX;
		posY	=	originY;
		speed 	=	s;
		startFrame	=	f;
		frame	=	startFrame;
		timer	=	0;
		finished	=	false;
	}

	public void restart() {
		posX	=	originX;
		posY	=	originY;
		frame	=	startFrame;
		timer	=	0;
		finished	=	false;
	}

	public int getLevel() {
		return level;
	}

	public int getPosX() {
		return posX;
	}

	public int getPosY() {
		return posY;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished( boolean b ) {
		finished = b;
	}
	
	/**
	 * Moves up by speed each call until posY is at or below ceilingY, then marks the diver finished.
	 */
	public void update() { 
		if ( posY > ceilingY ) {	//	ceiling
			posY	-=	speed;
		} else {
			finished = true ;
		}
		
		// Timer stops at 80 and frame then stays 0, so posX settles on originX.
		if ( timer < 80 ) {
			timer	+=	speed;
			if ( ++frame >= 4 ) {
				frame	=	0;
			}
			
		} else {
			timer	=	80;
			frame	=	0;
		}

		// sway shrinks as the timer advances, then stays at one pixel
		if ( timer < 60 ) {
			// Amplitude by timer: 0-19 gives 3, 20-39 gives 2, 40-59 gives 1; from 60 it stays 1.
			posX	=	originX	+	swayOffsets[frame] * (4 - (timer / 20) - 1 );
		} else {
			posX	=	originX	+	swayOffsets[frame];
		}

	}
	
}
