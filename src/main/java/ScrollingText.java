/*
 * A static state machine that plays one of four localized phrases at mid-screen, then covers it
 * with a title animation and rows of star animations. init measures each phrase and precomputes,
 * per line, a split point, start positions, step counts and star-band speeds. start(line) selects
 * a line and enters state 1. update acts on every second call: it moves two bands of star sprites
 * and steps the text through states 1 to 5 and back to 0. render draws whatever the current state
 * and band state call for. init has to run before start, because start and update read the tables
 * that init fills.
 */
import javax.microedition.lcdui.Graphics;

/*
 	Scrolling phrase: the phrase is split at the screen center, both halves
 	move apart and the title and star animations are revealed between them.
 */

final public class ScrollingText {

	/**
	 * 0 is idle; update moves it through 1 to 5 and back to 0.
	 */
	public static int 		state  		= 0;
	public static byte 		stepDelay	= 3;
	
	private static String[] phrase;
	private static int      len[]		= new int[4],
							lineY		,
							charWidths[][]		,	// character widths per line
							max[]		= new int[4],
							startX[]	= new int[4],
							splitIdx[]	= new int[4],
							waitLen[]	= new int[4],
							startL[]	= new int[4],
							startR[]	= new int[4];
	
	/**
	 * The band fields drive two rows of sprite frame 114 that move while state is nonzero and
	 * bandState is nonzero.
	 */
	private static int		posL		= 0,	// left half position while splitting
							posR		= 0,	// right half position while splitting
							line		= 0,
							stateTicks		= 0,	// step counter of the current state
							titleFrames	= 0,
							titleDelay	= 0,
							starCount	= 0,
							leftStarFrames	= 0,
							leftStarTicks[]		,	// left star ticks
							leftStarX[]		,	// left star x positions
							rightStarFrames	= 0,
							rightStarTicks[] ,	// right star ticks
							rightStarX[]	,	// right star x positions
							titleWidth	= 0,
							starWidth	= 0,
							bandState	= 0,
							starOffsetY	= 0,
							dx			= 0,	// horizontal margin of the star bands
							bandSteps[]		= new int[4],
							move[]		= new int[4],
							lineX[]		= new int[4],
							bandX		= 0,	// star band position
							bandStep	= 0,
							bandStars	= 0;	// star sprites per band
	
	
	public static void init() {
		// Old arrays are dropped and a collection is requested before reallocating, so the
		// previous set can be reclaimed first.
		phrase= null;	leftStarX= null;	leftStarTicks= null;
		rightStarX= null;	rightStarTicks= null;
		charWidths	= null;
		System.gc();
		
		phrase = new String[4];
		phrase[0] 	= GameResources.getString("PHRASE1");
		phrase[1] 	= GameResources.getString("PHRASE2");
		phrase[2] 	= GameResources.getString("PHRASE3");
		phrase[3] 	= GameResources.getString("PHRASE4");
		
		state		= 0;
		stepDelay	= 3;
		lineY 	  	=  BaseCanvas.screenHeight/2;
		titleFrames	= Animation.getFrameCount(19);
		leftStarFrames	= Animation.getFrameCount(21);
		rightStarFrames	= Animation.getFrameCount(20);
		// Division binds before the shift, so this is twice a third of the font height; for height
		// 14 that is 4 << 1 = 8.
		starOffsetY	= GameResources.phraseFont.getHeight()/ 3 << 1;
			
		int stars 	 = SpriteBank.frameWidth(114);
		// Fits as many band sprites as the width allows with one sprite of margin per side, and dx
		// centers them. For screen 176 and sprite 16: (176 - 32) / 16 = 9 sprites, dx = (176 -
		// 144) / 2 = 16.
		bandStars  = (BaseCanvas.screenWidth- (stars<< 1))/ stars;
		dx 	 = (BaseCanvas.screenWidth - stars* bandStars) >>1;
		
		titleWidth	= Animation.getWidthOf(19);
		starWidth	= Animation.getWidthOf(20);
		// How many star widths fit in the gap beside the centered title. For screen 176, title 80
		// and star 16: 48 / 16 = 3.
		starCount  	= ((BaseCanvas.screenWidth - titleWidth)>> 1)/ starWidth; 
		leftStarX		= new int[starCount];			leftStarTicks	= new int[starCount];
		
		// Left stars: positions leftwards of the title
		int leftStarEdge = (BaseCanvas.screenWidth - titleWidth)>> 1; 
		for ( int k= 0; k< starCount; k++ ) {
			leftStarTicks[k]= 0;	leftStarEdge -= starWidth; leftStarX[k]= leftStarEdge;
		} 
		rightStarX= new int[starCount];	rightStarTicks= new int[starCount];
		// Right stars: positions rightwards of the title
		int rightStarEdge = ((BaseCanvas.screenWidth - titleWidth)>> 1)+ titleWidth;
		for ( int k= 0; k< starCount; k++ ) {
			rightStarTicks[k]= 0;	rightStarX[k]= rightStarEdge;	rightStarEdge += starWidth;
		}

		charWidths 	 = new int[4][];
		
		int cx2= BaseCanvas.screenWidth >> 1,
			k		= 0, 
			kk		= 0,
			alp		= 0,
			alpR	= 0,
			sc		= 0;
		
		for ( int p= 0; p< 4; p++ ) {	// 4 Lines of texts
			len[p]	= phrase[p].length();
			charWidths[p] 	= new int[len[p]];
			
			sc			= (BaseCanvas.screenWidth - GameResources.phraseFont.stringWidth(phrase[p]) ) >>1;
			alp=1;
			for ( int i= 0; i< phrase[p].length(); i++ ) {
				k		= GameResources.phraseFont.charWidth(phrase[p].charAt(i));
				// At the first char that would cross the center, the split goes to the side
				// holding more of that char. With sc 80, width 8 and center 86, 6 pixels lie left
				// and 2 right, so this char ends the left half and startX is 88. sc is not
				// advanced for that char, but it is no longer read for splitting.
				if( alp!= 0 && sc+ k > cx2 ) {
					alp--;
					if ( cx2- sc> sc+ k- cx2) {
						splitIdx[p] = i;
						startX[p] 	= sc + k;  
					} else {
						splitIdx[p] = i-1;
						startX[p] 	= sc ;   	
					}
				} else {	
					sc+= k;
				}			
				// The widest char is used as the extra gap while the halves slide.
				if ( k> max[p] ) {
					max[p]= k;
				}
				charWidths[p][i]= k;
			}
			
			
			// Scroll to left offset
			alp= (startX[p]+ max[p]) / (charWidths[p][splitIdx[p]]+ max[p]);
			startL[p]	= startX[p]+ max[p]- alp* (charWidths[p][splitIdx[p]]+ max[p]);
		
			// Scroll to right offset
			alpR= (BaseCanvas.screenWidth- startX[p]) / (charWidths[p][splitIdx[p]+ 1]+ max[p]);
			startR[p]	= startX[p]+ alpR* (charWidths[p][splitIdx[p]+ 1]+ max[p]);
			
			// One more than the larger step count, for example 6; it caps state 1 and times states
			// 2 and 3.
			waitLen[p]	=  ( alp > alpR ? alp : alpR )+ 1;
							
			// Adds the char count of the longer half; with 12 chars split after index 5 this gives
			// 6 + 6 = 12.
			bandSteps[p]	= waitLen[p]+ ( splitIdx[p] > (len[p]- splitIdx[p]- 1) ? splitIdx[p]+ 1 : len[p] - splitIdx[p] - 1);
			
			sc = (BaseCanvas.screenWidth- (dx<< 1))<< 1;
			// movement
			move[p]= sc/ (bandSteps[p]+ 1);	move[p]/= bandSteps[p];

			alp= bandSteps[p]* move[p];	k= bandSteps[p]- 1;
			// The start is chosen so that the decelerating steps in update, (bandSteps - 1) down
			// to 1 times move, sum to exactly (k * alp) / 2 and bring bandX to screenWidth - dx.
			// For example, 176 - 66 - 16 = 94.
			kk= BaseCanvas.screenWidth- ((k* alp)>>1);
			lineX[p]= kk-dx;
		}
	}
	
	public static void reset() {
		// Keeps all tables from init, so playback can restart without remeasuring.
		state  		= 0;
		stepDelay	= 3;
		lineY 	  	=  BaseCanvas.screenHeight/2;
	}
	
	public static void stop() {
		state  		= 0;    stepDelay	= 3;
	}
	
	/**
	 * A byte, so it wraps from 127 to -128; the odd-even alternation still holds across the wrap.
	 */
	private static byte tickCount = 0;		// update tick counter
	public static void start(int cnt) {
		tickCount = 0;
		line = cnt;
		// Resets both halves, the state countdown and the band to the precomputed values for this
		// line.
		stateTicks = waitLen[line];
		posL= startL[line];		posR	= startR[line];
		state = 1;
		bandStep	= bandSteps[cnt];
		bandState	= 1;
		bandX = lineX[line];
		Menu.pushKey( 1 , 1 );
	}
	
	public static void update() {
				
		// Only even counts proceed, so everything below runs at half the call rate.
		if( ( ++tickCount )% 2 != 0 ) {
			return;
		}
		
		if( state> 0 && bandState> 0 ) {
			if ( bandState== 1 ) {
				// Band phase 1 slows down, adding a shrinking multiple of move until it reaches
				// its end point. Phase 2 restarts near the right and moves back faster, 3 more
				// steps of move each time, until the next move would reach 0.
				if(  --bandStep > 0 ) {
					bandX+= bandStep* move[line];
				} else {
					bandState = 2;
					bandX = BaseCanvas.screenWidth-(dx<<1);	bandStep= 2;
				}
			} else if (bandState== 2) {
				bandStep+= 3;
				if ( bandX - bandStep* move[line] > 0 ) {
					bandX-= bandStep* move[line];
				} else {
					bandState = 0;
				}
			}	
		}
		
		if ( state== 1 ) {
			// The test uses the old value, so state 1 is forced to end on the call that sees -1
			// even if the halves have not met.
			if ( stateTicks-- < 0 ) {
				state  = 2;
				stateTicks  = waitLen[line];
				return;
			}
			
			int k= 0;
			// Each half moves one step only if it will not pass startX; k counts the halves that
			// could not move, and when both are stuck the text goes to state 2.
			if( posL+ charWidths[line][splitIdx[line]] + max[line] < startX[line] ) {		
				posL += (charWidths[line][splitIdx[line]] + max[line]);
			} else {
				k++;	
			}
			
			if( posR - (charWidths[line][splitIdx[line] + 1] + max[line]) >= startX[line]) {
				posR -= (charWidths[line][splitIdx[line] + 1] + max[line]);
			} else {
				k++;	
			}
			if( k== 2 ) {
				state  = 2;
				stateTicks  = waitLen[line];
			}
			
		} else if( state== 2 ) {
			// Lasts until the countdown reaches 0, that is waitLen + 1 steps.
			if ( stateTicks-- == 0 ) {
				//  holding 
				state  = 3;
				stateTicks  = waitLen[line];
			}
		} else if( state== 3 ) {
			// Runs past zero to -3, so state 3 lasts waitLen + 4 steps.
			if ( stateTicks-- == -3 ) {
				state  = 4;
				titleDelay= titleFrames;
			}
		} else if ( state== 4 ) {
			
			titleDelay--;
			// star animation ticks
			leftStarTicks[0]= leftStarFrames;		rightStarTicks[0]= rightStarFrames;
			for ( int k= 1, q= leftStarTicks.length; k< q; k++ ) {
				leftStarTicks[k]= 0;		rightStarTicks[k]= 0;
			}
			stateTicks= 0;
			state = 5;
			
		} else if ( state == 5 ) {
			// Scroll the texts and show titles
			titleDelay--;
			// Each step ages the first stateTicks stars and starts the next star outward, one star
			// per step. The state ends once the outermost left star has run down to 0.
			for ( int i= ( ++stateTicks ), k= 0; k< i && k < leftStarTicks.length; k++ ) {
				leftStarTicks[k]--;	rightStarTicks[k]--;
			} 
			if ( stateTicks< rightStarTicks.length ) {
				leftStarTicks[stateTicks]= leftStarFrames;		rightStarTicks[stateTicks]= rightStarFrames;
			} else {
				if(  leftStarTicks[rightStarTicks.length-1]<= 0 ) {
					state = 0;
				}
			}
		}	
	}
	
	public static void render( Graphics g ) {
		int xx= 0, 
			k		= SpriteBank.frameWidth(114), 
			xx2		= 0,
			yy2		= 0;
		// Star bands
		if( state > 0 && bandState> 0 ) {
			// Phase 1 draws at most bandStars sprites per row, the lower row going left from bandX
			// and the upper row going right from its mirror. Phase 2 swaps the rows and fills each
			// one to the screen edge.
			if ( bandState== 1 ) {
				xx2= BaseCanvas.screenWidth;
				xx= bandX;
				yy2= 0;
				
				for ( ; xx> 0 && yy2< bandStars; xx-= k, yy2++ ) {
					SpriteBank.drawFrame(g, xx, (lineY+ starOffsetY), 114, 10 );		
				}
				
				xx= BaseCanvas.screenWidth - bandX;		yy2= 0; 
				for ( ; xx < xx2 && yy2< bandStars; xx+= k, yy2++ ) {
					SpriteBank.drawFrame(g, xx, (lineY- starOffsetY), 114, 6);
				}
				
			} else if( bandState== 2 ) {
				for ( xx= bandX; xx > 0; xx-= k ) {
					SpriteBank.drawFrame(g, xx, (lineY- starOffsetY), 114, 10 );		
				}
				for ( xx= BaseCanvas.screenWidth - bandX; xx < BaseCanvas.screenWidth; xx += k ) {
					SpriteBank.drawFrame(g, xx, (lineY+ starOffsetY), 114, 6);
				}			
			}
		}
		
		// Left chars are drawn from the split char leftward, each spaced by its width plus max,
		// stopping below x 0; right chars are drawn from posR rightward.
		if ( state== 1 ) {
			xx= posL;
			for ( k= splitIdx[line]; k>= 0 && xx >= 0; k-- ) {
				GameResources.phraseFont.drawString( g , phrase[line].substring(k,k+ 1), xx, lineY , 6);
				if ( k> 0 ) {
					xx-= (charWidths[line][k-1] + max[line]);
				}
			}
			
			xx= posR;
			for ( k= splitIdx[line]+ 1; k< len[line] && xx < BaseCanvas.screenWidth; k++ ) {
				
				if( xx < BaseCanvas.screenWidth ) {
					GameResources.phraseFont.drawString( g , phrase[line].substring(k,k+ 1), xx, lineY , 6);
					xx		+= (charWidths[line][k] + max[line]);
				} else {
					break;
				}
			}	

		} else if ( state== 2 ) {
			// The split char ends at startX. Each char's counter is stateTicks plus its distance
			// from the split, and only chars whose counter reaches waitLen keep the extra max gap,
			// so the gaps near the center close first as the countdown falls.
			xx	= startX[line] - charWidths[line][splitIdx[line]];		xx2	= stateTicks;
			for ( k= splitIdx[line]; k>= 0 && xx >= 0; k-- ) {
				GameResources.phraseFont.drawString( g , phrase[line].substring(k,k+ 1), xx, lineY , 6);
				if ( k> 0 ) {
					xx-= charWidths[line][k-1];
					if ( xx2 >= waitLen[line] ) {
						xx-= max[line];
					}
				}
				xx2++;
			}
			
			xx  = startX[line];		xx2	= stateTicks;
			for ( k= splitIdx[line]+ 1; k< len[line] && xx < BaseCanvas.screenWidth; k++ ) {
				if( xx < BaseCanvas.screenWidth ) {
					GameResources.phraseFont.drawString( g , phrase[line].substring(k,k+ 1), xx, lineY , 6);
					xx		+= charWidths[line][k];
					if ( xx2 >= waitLen[line] ) {
						xx+= max[line];
					}
					xx2++;
				} else {
					break;
				}
			}	
			
		} else if ( state== 3 ) {
			// Two cursors: xx leaves one pixel between chars and xx2 none. Where the counter
			// reaches waitLen, xx is pulled back to the tight position.
			xx	= startX[line] - charWidths[line][splitIdx[line]]-1;	xx2 =startX[line] - charWidths[line][splitIdx[line]];
			yy2	= stateTicks;
			for ( k= splitIdx[line]; k>= 0 && xx >= 0; k-- ) {
				GameResources.phraseFont.drawString( g , phrase[line].substring(k,k+ 1), xx, lineY , 6);
			
				if ( k> 0 ) {
					xx2-= charWidths[line][k-1];
					xx-= (charWidths[line][k-1]+1);
					if ( yy2>= waitLen[line] ) {
						xx= xx2;
					}
				}
				yy2++;
			}
			
			xx  = startX[line];		xx2	= xx;		
			yy2 = stateTicks;
			
			for ( k= splitIdx[line]+ 1; k< len[line] && xx < BaseCanvas.screenWidth; k++ ) {
				if( xx < BaseCanvas.screenWidth ) {
					GameResources.phraseFont.drawString( g , phrase[line].substring(k,k+ 1), xx, lineY , 6);
					xx2 += charWidths[line][k];
					xx	+= (charWidths[line][k]+1);	
					if ( yy2 >= waitLen[line] ) {
						xx= xx2;
					}
					yy2++;
				} else {
					break;
				}
			}	
		} else if ( state== 4 ) {
			xx	= startX[line] - charWidths[line][splitIdx[line]]-1;
			
			for ( k= splitIdx[line]; k>= 0 && xx >= 0; k-- ) {
				//  only characters left of the title are visible
				if ( (xx+ charWidths[line][k]) <= ((BaseCanvas.screenWidth- titleWidth)>> 1) ) {
					GameResources.phraseFont.drawString( g , phrase[line].substring(k,k+ 1), xx, lineY , 6);
				}
			
				if ( k> 0 ) {	// char + spacing
					xx-= (charWidths[line][k-1]+1);
				}
			}
			
			xx = startX[line];
			for ( k= splitIdx[line]+ 1; k< len[line] && xx < BaseCanvas.screenWidth; k++ ) {
				//  only characters right of the title are visible
				if ( xx >= (((BaseCanvas.screenWidth- titleWidth)>>1)+ titleWidth) ) {
					GameResources.phraseFont.drawString( g , phrase[line].substring(k,k+ 1), xx, lineY , 6);
				}
				xx += (charWidths[line][k]+1);		
			}	
		 
			// The frame is titleFrames - titleDelay, which is 0 on entry to this state.
			Animation.drawFrame(g, BaseCanvas.screenWidth >> 1, lineY, 19, titleFrames- titleDelay);
			return;
 
		} else if ( state== 5 ) {
			xx	= startX[line] - charWidths[line][splitIdx[line]]-1;
			
			for ( k= splitIdx[line]; k>= 0 && xx >= 0; k-- ) {
				//  only characters left of the stars are visible
				if ( (xx+ charWidths[line][k]) <= ((BaseCanvas.screenWidth- titleWidth)>> 1)
						 + (starWidth>> 1) - ( starWidth * (stateTicks+ 1) ) ) {
					GameResources.phraseFont.drawString( g , phrase[line].substring(k,k+ 1), xx, lineY , 6);
				}
			
				if ( k> 0 ) {	// char + spacing
					xx-= (charWidths[line][k-1]+1);
				}
			} 
		
			xx = startX[line];
			for ( k= splitIdx[line]+ 1; k< len[line] && xx < BaseCanvas.screenWidth; k++ ) {
				//  only characters right of the stars are visible
				if ( xx >= (((BaseCanvas.screenWidth- titleWidth)>>1)+ titleWidth 
										+ starWidth* stateTicks + (starWidth>> 1)) ) {
					GameResources.phraseFont.drawString( g , phrase[line].substring(k,k+ 1), xx, lineY , 6);
				}
				xx += (charWidths[line][k]+1);		
			}	
			
			// Once titleDelay reaches 0 the frame index equals the frame count, which drawFrame
			// ignores, so the title vanishes before this guard applies.
			if ( titleDelay>= 0 ) {
				Animation.drawFrame(g, BaseCanvas.screenWidth >> 1, lineY, 19, titleFrames- titleDelay);
			}
			
			for ( k= 0; k< starCount; k++ ) {
				if ( leftStarTicks[k]>= 0 ) {
					// A tick of 0 maps to one past the last frame and draws nothing, so each star
					// shows frames 0 onward and then disappears.
					Animation.drawFrame(g, leftStarX[k]+ (starWidth>> 1), lineY, 21, leftStarFrames- leftStarTicks[k]);
				}
			
				if ( rightStarTicks[k]>= 0 ) {
					Animation.drawFrame(g, rightStarX[k]+ (starWidth>> 1), lineY, 20, rightStarFrames- rightStarTicks[k]);
				}
			}
			return;
		}
	}   
}
