/*
 * Keeps up to 125 particles in parallel arrays, where slots 0 to size-1 are live. addParticle
 * appends particles, and update ages them, interpolates their position and colour, spawns bursts
 * and removes expired ones. drawParticles paints live particles with a shared sprite or as points
 * and small boxes. init must run before drawing or updating, because it creates the Rect and
 * Sprite used by both.
 */
package com.ea.monopoly;

public final class ParticleSystem {
	private int size;
	private byte[] kinds;
	private short[] startX;
	private short[] endX;
	private short[] x;
	private short[] startY;
	private short[] endY;
	private short[] y;
	private int[] startColor;
	private int[] endColor;
	private int[] color;
	private short[] age;
	private short[] life;
	private short[] delay;
	private short[] fade;
	private byte[] animIds;
	private Rect box;
	private Sprite sprite;

	public ParticleSystem(){
		size = 0;
		kinds = new byte[125];
		startX = new short[125];
		endX = new short[125];
		x = new short[125];
		startY = new short[125];
		endY = new short[125];
		y = new short[125];
		startColor = new int[125];
		endColor = new int[125];
		color = new int[125];
		age = new short[125];
		life = new short[125];
		delay = new short[125];
		fade = new short[125];
		animIds = new byte[125];
	}

	/**
	 * Particles still in their delay are skipped. The return value is whether any particle exists,
	 * delayed ones included.
	 */
	public final boolean drawParticles(GfxContext gc){
		int i = 0;
		do{
			if (i >= size)
				break;
			if (delay[i] <= 0){
				if (animIds[i] >= 0){
					sprite.setAnimation(animIds[i]);
					if (kinds[i] == 8){
						// Kind 8 aligns its animation to end with its life. With life 1000, age
						// 900 and a 300 ms animation, the time is 300 - 100 = 200.
						if (life[i] - age[i] <= sprite.getDuration())
							sprite.setTime(sprite.getDuration() - (life[i] - age[i]));
						else
							sprite.setTime(0);
					} else
						sprite.setTime(age[i]);
					// The sprite is centred on the particle's position.
					sprite.paint(gc, x[i] - (sprite.getWidth() >> 1), y[i] - (sprite.getHeight() >> 1));
				} else 
				if (kinds[i] == 7){
					// The box size is randomised again on every draw.
					box.set(x[i], y[i], MediaManager.randomInt(3) + 1, MediaManager.randomInt(3) + 1);
					gc.fillRectColor(box, color[i]);
				} else {
					gc.drawPoint(x[i], y[i], color[i]);
				}
			}
			i++;
		} while(true);
		if(size > 0)
			return true;
		else
			return false;
	}

	public final void addParticle(int np, int sx, int sy, int ex, int ey, int sc, int ec, int life, int kind, int animId, int delay, int fade){
		if (1 > 125 - size)
			np = 125 - size;
		// A life below 1 adds nothing, which also keeps update's divisions by life nonzero.
		if (life < 1)
			return ;
		for(int i = 0; i < np; i++){
			kinds[size] = (byte)kind;
			startX[size] = (short)sx;
			endX[size] = (short)ex;
			// Values are narrowed to short and byte, and the current x, y and colour start equal
			// to their start values.
			x[size] = (short)sx;
			startY[size] = (short)sy;
			endY[size] = (short)ey;
			y[size] = (short)sy;
			startColor[size] = sc;
			endColor[size] = ec;
			color[size] = sc;
			age[size] = 0;
			this.life[size] = (short)life;
			this.delay[size] = (short)delay;
			this.fade[size] = (short)fade;
			animIds[size] = (byte)animId;
			size++;
		}

	}

	public final void addParticle(int sx, int sy, int ex, int ey, int sc, int ec, int life, int kind, int animId, int delay){
		addParticle(1, sx, sy, ex, ey, sc, ec, life, kind, animId, delay, 0);
	}

	public final void addParticle(int sx, int sy, int ex, int ey, int sc, int ec, int life, int kind, int animId){
		addParticle(1, sx, sy, ex, ey, sc, ec, life, kind, animId, 0, 0);
	}

	public final void clear(){
		size = 0;
	}

	public final void init(){
		box = new Rect();
		// The same Sprite instance is reused for every animated particle, with its animation and
		// time reset before each paint.
		sprite = MediaManager.createSprite(3328, -1, 3329, false);
	}

	/**
	 * Moves linearly by age/life: start 0, end 100, life 1000 and age 250 give x = (0 * 750 + 100
	 * * 250) / 1000 = 25. Kind 0 never moves.
	 */
	public final void update(int dt){
		// Particles appended during this pass are reached by the same loop, since size is tested
		// on each iteration.
		for(int i = 0; i < size; i++){
			int elapsed = dt;
			if (kinds[i] != 0){
				x[i] = (short)((startX[i] * (life[i] - age[i]) + endX[i] * age[i]) / life[i]);
				y[i] = (short)((startY[i] * (life[i] - age[i]) + endY[i] * age[i]) / life[i]);
				if (kinds[i] == 2)
					y[i] += (32 * (age[i] * age[i])) / 0xf4240;
				if (kinds[i] == 3)
					y[i] += (64 * (age[i] * age[i])) / 0xf4240;
				if (kinds[i] == 4)
					y[i] -= (32 * (age[i] * age[i])) / 0xf4240;
			}
			if (animIds[i] < 0){
				// Colour is used only by non-animated particles; each channel is interpolated the
				// same way as position.
				int cr = ((startColor[i] >> 16) * (life[i] - age[i]) + (endColor[i] >> 16) * age[i]) / life[i];
				int cg = (((startColor[i] >> 8) & 0xff) * (life[i] - age[i]) + ((endColor[i] >> 8) & 0xff) * age[i]) / life[i];
				int cb = ((startColor[i] & 0xff) * (life[i] - age[i]) + (endColor[i] & 0xff) * age[i]) / life[i];
				color[i] = (cr << 16) | (cg << 8) | cb;
			}
			// Kind 6 leaves a trail particle of kind 7 on every update.
			if (kinds[i] == 6)
				addParticle(1, x[i], y[i], x[i] + MediaManager.randomInt(16) - 8, y[i] + MediaManager.randomInt(16) - 8, 0xffff00, 0xff9933, 250, 7, -1, 0, 0);
			// Delay is spent first, and only time past it ages the particle. Delay 30 with dt 50
			// leaves elapsed 20.
			if (delay[i] > 0){
				delay[i] -= dt;
				if (delay[i] < 0){
					elapsed = -delay[i];
					delay[i] = 0;
				} else {
					elapsed = 0;
				}
			}
			if (elapsed > 0 && age[i] < life[i]){
				age[i] += elapsed;
				if (age[i] >= life[i]){
					if (kinds[i] == 6){
						// star 5 picks any of ten animation ids from 13; otherwise one of two ids
						// starting at 13 + 2 * star is used.
						int star = MediaManager.randomInt(6);
						for(int j = 0; j < 50; j++)
							addParticle(1, x[i], y[i], x[i] + MediaManager.randomInt(128) - 64, y[i] - MediaManager.randomInt(64) - 32, 0, 0, 1500, 2, star == 5 ? 13 + MediaManager.randomInt(10) : 13 + (star << 1) + MediaManager.randomInt(2), 0, 0);

						for(int j = 0; j < 15; j++)
							addParticle(1, x[i], y[i], x[i] + MediaManager.randomInt(64) - 32, y[i] + MediaManager.randomInt(64) - 32, 0x339944, 0x339944, 1000, 7, -1, 0, 0);

						for(int j = 0; j < 4; j++)
							addParticle(1, x[i], y[i], x[i] + MediaManager.randomInt(32) - 16, y[i] + MediaManager.randomInt(32) - 16, 0x339944, 0x339944, 700, 0, 23, 0, 0);
						// On expiry the overshoot past life is kept as elapsed and spent on the fade
						// below.
						elapsed = age[i] - life[i];
						age[i] = life[i];
					}else
					if(kinds[i] == 8){
						for(int j = 0; j < 8; j++)
							addParticle(1, x[i], y[i], x[i] + MediaManager.randomInt(256) - 128, y[i] - MediaManager.randomInt(128) - 64, 0, 0, 2000, 3, MediaManager.randomInt(7), 0, 0);

						for(int j = 0; j < 32; j++)
							addParticle(1, x[i], y[i], x[i] + MediaManager.randomInt(64) - 32, y[i] + MediaManager.randomInt(64) - 32, 0xffff00, 0xffff00, 750, 7, -1, 0, 0);
						elapsed = age[i] - life[i];
						age[i] = life[i];
					} else {
						elapsed = age[i] - life[i];
						age[i] = life[i];
					}
				} else {
					elapsed = 0;
				}
			}
			// After life ends, the remaining time counts down fade, so the particle lingers until
			// fade reaches 0.
			if (elapsed > 0 && age[i] >= life[i]){
				fade[i] -= elapsed;
			}
			if (age[i] >= life[i] && fade[i] <= 0){
				// Remove by moving the last particle into this slot.
				if (i != size - 1){
					kinds[i] = kinds[size - 1];
					startX[i] = startX[size - 1];
					endX[i] = endX[size - 1];
					x[i] = x[size - 1];
					startY[i] = startY[size - 1];
					endY[i] = endY[size - 1];
					y[i] = y[size - 1];
					startColor[i] = startColor[size - 1];
					endColor[i] = endColor[size - 1];
					color[i] = color[size - 1];
					age[i] = age[size - 1];
					life[i] = life[size - 1];
					delay[i] = delay[size - 1];
					fade[i] = fade[size - 1];
					animIds[i] = animIds[size - 1];
				}
				size--;
				// Stepping i back makes the particle just moved into this slot get updated in this
				// pass.
				i--;
			}
		}

	}
}
