/*
 * A tilt-steered catching game: accelerometer readings are smoothed into a tilt value, and on
 * every physics step that tilt sets the horizontal speed of a kinematic penguin whose basket
 * catches falling fruit, while icicle tips drop from a row of icicles along the top. A fruit
 * touching the sensor hit box in the basket adds a point and an icicle tip subtracts one, until
 * the level's goal is reached or the countdown runs out. setState is the single switch that
 * starts, pauses, resumes and stops the physics world, the countdown and the two spawn handlers.
 * The physics callbacks hand view and progress changes to the UI thread through runOnUiThread. The
 * current level indexes the gravity, goal and time arrays.
 */
package de.drarilia.kinder.games.eiszapfen;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.elvivio.animation.AnimationFinishListener;
import de.elvivio.app.FontManager;
import de.drarilia.kinder.R;
import de.drarilia.kinder.box2d.Box2DShapeUtils;
import de.drarilia.kinder.box2d.Box2DWorld;
import de.drarilia.kinder.box2d.Box2DWorldView;
import de.drarilia.kinder.box2d.DefaultContactListener;
import de.drarilia.kinder.games.LevelsAndRoundsPlus3GameFragment;

import java.util.Iterator;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.contacts.Contact;

public class EiszapfenGameFragment extends LevelsAndRoundsPlus3GameFragment implements SensorEventListener {

	/**
	 * Fixtures that share a negative group index never collide with each other. So the basket
	 * chain and its hit box ignore each other, and fruits and icicle tips pass through one
	 * another, while the two groups still meet.
	 */
	private static final short COLLISION_GROUP_BASKET = -2;
	private static final short COLLISION_GROUP_COLLECTABLES = -1;
	/**
	 * Tilt at which the penguin reaches full speed. For example, a tilt of 0.125 gives half of
	 * MAX_PENGUIN_SPEED, which is 1.4 m/s.
	 */
	private static final float MAX_PENGUIN_SPEED_REACHED_AT_TILT = 0.25f;
	private static final int SCORE_LABEL_DURATION = 800;
	private static final float PENGUIN_WIDTH = 1.0f;
	private static final float PENGUIN_ASPECT_RATIO = 0.785f;
	private static final int NUMBER_OF_ICICLES = 7;
	private static final float ICICLE_VERTICAL_VARIATION = 0.4f;
	private static final float ICICLE_HORIZONTAL_VARIATION = 0.4f;
	/**
	 * World width in meters that fills the view, so pixels per meter equals the view width divided
	 * by 3.
	 */
	private static final float VIEW_WIDTH = 3f;
	private static final float MAX_PENGUIN_SPEED = 2.8f;
	private static final float MIN_SPACE_PENGUIN_TO_SCREEN_BORDER = 0.2f;
	private static final float SCORE_LABEL_WIDTH = 0.5f;
	/**
	 * Arrays indexed by getLevel(). Each has five entries, so the level must be between 0 and 4.
	 */
	private static final float GAME_GRAVITY[] = new float[]{-0.8f, -1.2f, -1.6f, -2.0f, -2.4f};
	private static final int MAX_PROGRESS[] = new int[]{6, 8, 10, 12, 15};
	private static final int TIME_SECONDS[] = new int[]{45, 45, 45, 45, 45};
	/**
	 * Weight of an exponential moving average: each sensor reading moves tilt 10% of the way
	 * toward the new value.
	 */
	private static final float SENSOR_SMOOTHEN_FACTOR = 0.1f;
	private static final float EARTH_GRAVITY = 9.807f;
	private static final int MIN_ICICLE_DROP_INTERVAL = 2000;
	private static final int MAX_ICICLE_DROP_INTERVAL = 8000;
	private static final int FRUIT_DROP_INTERVAL = 1200;
	private static final int MIN_INSTRUCTIONS_DURATION = 2000;
	private static final float MIN_TILT_TO_CLOSE_INSTRUCTIONS = 0.2f;
	/**
	 * Fruits appear within ±1.5 m of the penguin's current x.
	 */
	private static final float FRUIT_SPAWN_ZONE = 3.0f;

	private Box2DWorld world;
	private ImageView penguinView;
	private ImageView penguinBasketView;
	private Body penguinHitBox;
	private HorizontallyTiledBitmapDrawable background;
	private View instructionsView;
	private View instructionsPenguin;
	private TextView gameProgressLabel;
	private PausableCountDownTimer countDownTimer;
	private ProgressBar timeProgress;
	private ProgressBar gameProgress;
	private EiszapfenGameObject[] fruitDefs;
	private EiszapfenGameObject[] icicleDefs;
	private int progress;
	private Box2DWorldView box2DView;
	private SensorManager sensorManager;
	/**
	 * Smoothed tilt in the range -1..1, written by onSensorChanged and read on each physics step.
	 */
	private float tilt;
	/**
	 * One entry per icicle column. The top of each entry stays fixed, and its bottom is null
	 * between a drop and the next refill.
	 */
	private final Icicle[] icicles = new Icicle[NUMBER_OF_ICICLES];
	private long instructionsStartTime;
	private final Handler spawnFruitHandler = new Handler();
	private final Handler spawnIcicleHandler = new Handler();
	private Animator instructionsAnimator;

	private enum State {
		IDLE, INSTRUCTIONS, RUNNING, PAUSED, GAME_OVER
	}

	private State state = State.IDLE;
	private Body penguinBody;

	@Override
	protected View createGameView() {
		return wrappedInflater.inflate(R.layout.game_eiszapfen, null, false);
	}

	@Override
	protected void prepareAndStartGame() {
		// Views come before Box2D, because setupPenguin adds the penguin views to box2DView.
		initViews();
		initBox2D();
		// Only the first round of the first level shows the instructions. Those are closed by
		// tilting in onSensorChanged. Other rounds start as soon as the view has a size.
		if (getLevel() == 0 && getRound() == 0) {
			setState(State.INSTRUCTIONS);
		} else {
			onLayouted(box2DView, () -> setState(State.RUNNING));
		}
	}

	private void initViews() {
		box2DView = findViewById(R.id.box2DView);
		// Runs after layout, when the view width is known. Pixels per meter, the size of the
		// instructions penguin and the icicle positions all depend on it. instructionsPenguin is
		// assigned further down, but it is set before this callback runs.
		onLayouted(box2DView, () -> {
			float pixelsPerMeter = box2DView.getWidth() / VIEW_WIDTH;
			box2DView.setPixelsPerMeter(pixelsPerMeter);
			ViewGroup.LayoutParams params = instructionsPenguin.getLayoutParams();
			float penguinWidth = PENGUIN_WIDTH * pixelsPerMeter;
			params.width = (int)penguinWidth;
			params.height = (int)(penguinWidth / PENGUIN_ASPECT_RATIO);
			instructionsPenguin.setLayoutParams(params);
			setupIcicles();
		});

		ImageView backgroundView = findViewById(R.id.background);

		BitmapDrawable bitmapDrawable = (BitmapDrawable)getResources().getDrawable(R.drawable.eiszapfen_background_game);
		background = new HorizontallyTiledBitmapDrawable(bitmapDrawable.getBitmap());
		// Starts the tiled background half a bitmap width to the side. adjustScrollPosition later
		// shifts it from this value.
		background.setOffset(bitmapDrawable.getBitmap().getWidth() / 2);
		backgroundView.setImageDrawable(background);

		timeProgress = findViewById(R.id.time_progress);
		gameProgress = findViewById(R.id.game_progress);
		gameProgressLabel = findViewById(R.id.game_progress_label);

		CircleProgressDrawable timeProgressDrawable = new CircleProgressDrawable();
		timeProgressDrawable.setColor(getResources().getColor(R.color.white_normal));
		timeProgress.setProgressDrawable(timeProgressDrawable);
		timeProgress.setMax(getMaxTime());
		gameProgress.setMax(getMaxProgress());
		gameProgress.setIndeterminate(false);
		updateProgress();
		countDownTimer = createCountdownTimer();

		instructionsView = findViewById(R.id.instructions);
		instructionsPenguin = findViewById(R.id.instructions_penguin);
		// Only the first rotation is returned and started. The listeners chain the rest.
		instructionsAnimator = initInstructionsAnimation();
	}

	private Animator initInstructionsAnimation() {
		View leftArrow = findViewById(R.id.instructions_arrow_left);
		View rightArrow = findViewById(R.id.instructions_arrow_right);
		View phone = findViewById(R.id.instructions_phone);
		Animator toRight = loadAnimator(R.animator.instructions_phone_rotate_right, phone);
		Animator toLeft = loadAnimator(R.animator.instructions_phone_rotate_left, phone);
		Animator rightArrowFade = loadAnimator(R.animator.instructions_arrow_fade, rightArrow);
		Animator leftArrowFade = loadAnimator(R.animator.instructions_arrow_fade, leftArrow);
		// The two rotations start each other on end, so the phone swings back and forth while the
		// instructions show, and each swing fades in its arrow.
		toRight.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				rightArrowFade.start();
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The loop stops by itself once the state leaves INSTRUCTIONS.
				if (state == State.INSTRUCTIONS) {
					toLeft.start();
				}
			}
		});
		toLeft.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				leftArrowFade.start();
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (state == State.INSTRUCTIONS) {
					toRight.start();
				}
			}
		});
		return toRight;
	}

	private Animator loadAnimator(int id, Object target) {
		Animator animator = AnimatorInflater.loadAnimator(getContext(), id);
		animator.setTarget(target);
		return animator;
	}

	private void initBox2D() {
		// Negative y pulls bodies downward, because y grows upward in the world and bodies below y
		// = 0 are removed.
		Vec2 gravity = new Vec2(0, getGameGravity());
		world = new Box2DWorld(gravity);
		world.setContactListener(new DefaultContactListener() {
			@Override
			public void beginContact(Contact contact) {
				onContact(contact);
			}
		});
		world.setGameStepListener(this::onGameStep);
		setupPenguin();
	}

	private PausableCountDownTimer createCountdownTimer() {
		// Ticks every 100 ms. progress is the elapsed fraction: with 45000 ms total and 22500 ms
		// left it is 0.5, so the bar shows 22500 and the background stays green.
		return new PausableCountDownTimer(getMaxTime(), 100) {
			@Override
			public void onTick(long millisUntilFinished) {
				float progress = 1 - millisUntilFinished / (float)getMaxTime();
				timeProgress.setProgress((int)(getMaxTime() * progress));
				timeProgress.setBackgroundResource(getCountdownBackgroundResource(progress));
			}

			@Override
			public void onFinish() {
				// The timer can still fire after the fragment is detached. In that case nothing is
				// changed.
				if (getActivity() == null) {
					return;
				}
				setState(State.GAME_OVER);
				failAndRestartRound();
			}
		};
	}

	/**
	 * Builds two kinematic bodies at the same start position. One is the open chain of four points
	 * that fruit lands in, and the other is a sensor polygon inside the basket that detects
	 * catches. Neither reacts to gravity. adjustPenguinSpeed gives both the same velocity so they
	 * move together.
	 */
	private void setupPenguin() {
		Drawable penguinDrawable = getResources().getDrawable(R.drawable.eiszapfen_game_penguin);
		BodyDef penguinBodyDef = new BodyDef();
		penguinBodyDef.type = BodyType.KINEMATIC;
		// The y coordinate is half the penguin height (1 / 0.785 / 2 ≈ 0.64 m), so the body sits
		// on the bottom edge and stays above the removal line at y = 0.
		penguinBodyDef.position.set(VIEW_WIDTH / 2, PENGUIN_WIDTH / PENGUIN_ASPECT_RATIO / 2);
		FixtureDef penguinShapeDef = new FixtureDef();
		penguinShapeDef.shape = Box2DShapeUtils.createChainShapeFrom(PENGUIN_WIDTH, penguinDrawable, new Point[]{
			p(90, 240),
			p(150, 400),
			p(300, 400),
			p(360, 240)
		});
		penguinShapeDef.filter.groupIndex = COLLISION_GROUP_BASKET;
		penguinBody = world.createBody(penguinBodyDef, penguinShapeDef);
		penguinView = new ImageView(getContext());
		penguinView.setImageDrawable(penguinDrawable);

		penguinBasketView = new ImageView(getContext());
		penguinBasketView.setImageResource(R.drawable.eiszapfen_game_basket);
		box2DView.addView(penguinView, penguinBody, PENGUIN_WIDTH);
		box2DView.addView(penguinBasketView, penguinBody, PENGUIN_WIDTH);

		FixtureDef hitBoxDef = new FixtureDef();
		hitBoxDef.shape = Box2DShapeUtils.createConvexPolygonShapeFrom(PENGUIN_WIDTH, penguinDrawable, new Point[]{
			p(180, 340),
			p(300, 340),
			p(300, 400),
			p(180, 400)
		});
		hitBoxDef.filter.groupIndex = COLLISION_GROUP_BASKET;
		// As a sensor, the hit box reports contacts without pushing fruit away. onContact uses
		// this to count catches.
		hitBoxDef.isSensor = true;
		penguinHitBox = world.createBody(penguinBodyDef, hitBoxDef);
	}

	/**
	 * Drops a fruit of the given type at world x, just above the top edge. The fruit starts with a
	 * random angle and spin.
	 */
	private Body createFruit(int type, float x) {
		EiszapfenGameObject fruitDef = fruitDefs[type];
		// Adding half the width places the fruit fully above the visible area, so it falls into
		// view.
		float y = getViewHeightInMeters() + fruitDef.width / 2f;
		BodyDef fruitBodyDef = new BodyDef();
		fruitBodyDef.type = BodyType.DYNAMIC;
		fruitBodyDef.position.set(x, y);
		fruitBodyDef.angle = (float)(Math.random() * Math.PI * 2);
		fruitBodyDef.angularVelocity = (float)(Math.random() * 5);
		FixtureDef fruitShapeDef = new FixtureDef();
		fruitShapeDef.shape = fruitDef.collisionShape;
		fruitShapeDef.filter.groupIndex = COLLISION_GROUP_COLLECTABLES;
		Body fruitBody = world.createBody(fruitBodyDef, fruitShapeDef);
		// A user data value of true marks a fruit, and false marks an icicle tip. onFruitCollected
		// uses this flag to pick plus or minus.
		fruitBody.setUserData(true);

		ImageView fruitView = new ImageView(getContext());
		fruitView.setImageResource(fruitDef.drawableId);
		box2DView.addView(fruitView, fruitBody, fruitDef.width);
		penguinBasketView.bringToFront(); // to keep fruits below penguin basket

		return fruitBody;
	}

	/**
	 * Needs the view height, so it must run after layout. Each icicle sits in one of seven equal
	 * columns, 3/7 ≈ 0.43 m wide. For example, column 0 with no jitter is at x ≈ 0.21. The jitter
	 * moves an icicle by up to ±0.4 of a column, and it hangs up to 0.4 m below the top edge.
	 */
	private void setupIcicles() {
		for (int i = 0; i < NUMBER_OF_ICICLES; i++) {
			int type = RandomUtil.random(0, icicleDefs.length - 1);
			float x = (i + 0.5f + RandomUtil.random(-ICICLE_HORIZONTAL_VARIATION, ICICLE_HORIZONTAL_VARIATION)) * (VIEW_WIDTH / NUMBER_OF_ICICLES);
			float y = getViewHeightInMeters() - RandomUtil.random(0f, ICICLE_VERTICAL_VARIATION);
			Vec2 position = new Vec2(x, y);
			IciclePart top = createIcicleTop(type, position);
			IciclePart bottom = createIcicleBottom(type, position, false);
			icicles[i] = new Icicle(type, top, bottom);
		}
	}

	/**
	 * The top is an inactive body without a fixture, so it never collides. It only carries a
	 * position for its view.
	 */
	private IciclePart createIcicleTop(int type, Vec2 position) {
		EiszapfenGameObject iciclesDef = icicleDefs[type];
		BodyDef iciclesBodyDef = new BodyDef();
		iciclesBodyDef.active = false;
		iciclesBodyDef.position.set(position);
		Body iciclesBody = world.createBody(iciclesBodyDef);
		ImageView iciclesView = new ImageView(getContext());
		iciclesView.setImageResource(getTopHalfOf(iciclesDef.drawableId));
		box2DView.addView(iciclesView, iciclesBody, iciclesDef.width);
		return new IciclePart(iciclesBody, iciclesView);
	}

	/**
	 * The tip hangs as an inactive dynamic body until spawnIcicleTimer activates it, and then
	 * gravity pulls it down. fixedRotation keeps it pointing straight down.
	 */
	private IciclePart createIcicleBottom(int type, Vec2 position, boolean visualDelay) {
		EiszapfenGameObject iciclesBottomDef = icicleDefs[type];
		BodyDef iciclesBottomBodyDef = new BodyDef();
		iciclesBottomBodyDef.fixedRotation = true;
		iciclesBottomBodyDef.type = BodyType.DYNAMIC;
		iciclesBottomBodyDef.active = false;
		iciclesBottomBodyDef.position.set(position);
		FixtureDef bottomShapeDef = new FixtureDef();
		bottomShapeDef.shape = iciclesBottomDef.collisionShape;
		bottomShapeDef.filter.groupIndex = COLLISION_GROUP_COLLECTABLES;
		Body iciclesBottomBody = world.createBody(iciclesBottomBodyDef, bottomShapeDef);
		iciclesBottomBody.setUserData(false);
		ImageView iciclesBottomView = new ImageView(getContext());
		iciclesBottomView.setImageResource(iciclesBottomDef.drawableId);
		// Refilled tips slide down from 30% of their own height above over one second. At game
		// start no delay is used.
		if (visualDelay) {
			TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, -0.3f, Animation.RELATIVE_TO_SELF, 0);
			anim.setDuration(1000);
			iciclesBottomView.startAnimation(anim);
		}
		box2DView.addView(iciclesBottomView, iciclesBottomBody, iciclesBottomDef.width);
		penguinBasketView.bringToFront(); // to keep icicles below penguin basket
		return new IciclePart(iciclesBottomBody, iciclesBottomView);
	}

	/**
	 * The label's kinematic body starts at the top of the penguin and rises at 2 m/s, so it climbs
	 * about 1.6 m during the 800 ms fade. The body is removed when the fade ends.
	 */
	private Body createScoreLabel(String label, int color) {
		BodyDef labelBodyDef = new BodyDef();
		labelBodyDef.type = BodyType.KINEMATIC;
		Vec2 penguinPosition = penguinBody.getPosition();
		Vec2 offset = new Vec2(0, PENGUIN_WIDTH / PENGUIN_ASPECT_RATIO / 2);
		Vec2 labelPosition = penguinPosition.add(offset);
		labelBodyDef.position.set(labelPosition);
		Vec2 labelVelocity = new Vec2(0, 2);
		labelBodyDef.linearVelocity.set(labelVelocity);
		final Body labelBody = world.createBody(labelBodyDef);

		final TextView textView = new TextView(getContext());
		textView.setTextColor(color);
		textView.setTag("font=comic");
		textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
		textView.setText(label);
		FontManager.getInstance().overrideFonts(getContext(), textView);

		box2DView.addView(textView, labelBody, SCORE_LABEL_WIDTH);

		AlphaAnimation animation = new AlphaAnimation(1, 0);
		animation.setDuration(SCORE_LABEL_DURATION);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setAnimationListener(new AnimationFinishListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				removeBody(labelBody);
			}
		});

		textView.startAnimation(animation);

		return labelBody;
	}

	/**
	 * Keeps the world width fixed and derives the height from the view's aspect ratio. For
	 * example, 1080×1920 px gives 1920 × 3 / 1080 ≈ 5.33 m. This only holds after layout.
	 */
	private float getViewHeightInMeters() {
		return (box2DView.getHeight() * VIEW_WIDTH / box2DView.getWidth());
	}

	private static Point p(int x, int y) {
		return new Point(x, y);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// createFruit and setupIcicles index these definitions later.
		fruitDefs = EiszapfenGameObject.createFruits(getResources());
		icicleDefs = EiszapfenGameObject.createIcicles(getResources());
		sensorManager = (SensorManager)activity.getSystemService(Activity.SENSOR_SERVICE);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only a running game is paused and resumed. The instructions state is not affected by
		// onPause and onResume.
		if (state == State.PAUSED) {
			setState(State.RUNNING);
		}
		// The accelerometer listener is registered only while the fragment is resumed, and onPause
		// removes it.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (state == State.RUNNING) {
			setState(State.PAUSED);
		}
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// GAME_OVER cancels the timer and spawners and destroys the world.
		setState(State.GAME_OVER);
	}

	private void cancelSpawnCallbacks() {
		spawnFruitHandler.removeCallbacks(spawnFruitTimer);
		spawnIcicleHandler.removeCallbacks(spawnIcicleTimer);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
			return;
		}
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			return;
		}
		if (event.values == null) {
			return;
		}
		// The x acceleration is scaled by earth gravity and clamped to [-1, 1]. For example, a
		// reading of -4.9 gives 0.5, which moves a tilt of 0 to 0.05.
		tilt += (Math.max(-1, Math.min(-event.values[0] / EARTH_GRAVITY, 1)) - tilt) * SENSOR_SMOOTHEN_FACTOR;
		// The instructions close only after they have shown for at least 2 s and the smoothed tilt
		// is above 0.2. This keeps a stray early reading from closing them.
		if (state == State.INSTRUCTIONS &&
			Math.abs(tilt) > MIN_TILT_TO_CLOSE_INSTRUCTIONS &&
			System.currentTimeMillis() - instructionsStartTime > MIN_INSTRUCTIONS_DURATION) {
			setState(State.RUNNING);
		}
	}

	private void onGameStep() {
		// The velocity is set first, then the view follows the penguin, then bodies that fell out
		// are removed, and the redraw comes last.
		adjustPenguinSpeed();
		adjustScrollPosition();
		removeObjectsThatFellThrough();
		box2DView.postInvalidate();
	}

	/**
	 * Removes any body whose centre is below y = 0. The penguin's centre stays at about 0.64 m,
	 * and score labels rise, so neither is affected.
	 */
	private void removeObjectsThatFellThrough() {
		for (Iterator<Body> iterator = world.bodiesIterator(); iterator.hasNext(); ) {
			Body body = iterator.next();
			if (body.getPosition().y < 0) {
				removeBody(body);
			}
		}
	}

	private void adjustPenguinSpeed() {
		// The tilt is clamped to ±0.25 and divided by 0.25 to get a value in -1..1. For example,
		// tilt 0.1 gives 0.4, so the speed is 1.12 m/s, and tilt 0.5 gives the full 2.8 m/s.
		float normalizedTilt = Math.min(Math.max(-MAX_PENGUIN_SPEED_REACHED_AT_TILT, tilt), MAX_PENGUIN_SPEED_REACHED_AT_TILT) / MAX_PENGUIN_SPEED_REACHED_AT_TILT;
		float x = normalizedTilt * MAX_PENGUIN_SPEED;
		penguinBody.setLinearVelocity(new Vec2(x, 0));
		penguinHitBox.setLinearVelocity(new Vec2(x, 0));
	}

	/**
	 * The penguin may move 0.8 m from the screen centre before the view scrolls. For example, with
	 * the screen starting at 0 (centre 1.5) and the penguin at 2.5, the excess is 1.0, so the view
	 * shifts by 0.2.
	 */
	private void adjustScrollPosition() {
		float penguinX = penguinBody.getPosition().x;
		float currentScreenStart = box2DView.getOffsetX();
		float currentScreenCenter = currentScreenStart + VIEW_WIDTH / 2;
		float xCrossedThreshold = penguinX - currentScreenCenter;
		if (Math.abs(xCrossedThreshold) > 0.8f) {
			float offsetX = xCrossedThreshold - Math.signum(xCrossedThreshold) * 0.8f;
			box2DView.setOffsetX(currentScreenStart + offsetX);
			// Icicles are shifted by the same amount as the view, so they keep their screen
			// position while the world scrolls.
			for (Icicle icicle : icicles) {
				Vec2 offset = new Vec2(offsetX, 0);
				offset.addLocal(icicle.top.body.getPosition());
				icicle.top.body.setTransform(offset, 0);
				// Read once: the spawner on the main thread may clear it meanwhile.
				IciclePart bottom = icicle.bottom;
				if (bottom != null) {
					bottom.body.setTransform(offset, 0);
				}
			}

			// make background a bit slower
			Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(() -> {
					// The background moves 80% of the view's shift in pixels. The drawable is
					// changed on the UI thread.
					float backgroundPixels = offsetX * box2DView.getPixelsPerMeter() * 0.8f;
					background.setOffset(background.getOffset() + (int)backgroundPixels);
				});
			}
		}
	}

	/**
	 * Only contacts with the basket's hit box count. The other body may be a fruit or an icicle
	 * tip.
	 */
	private void onContact(Contact contact) {
		Body bodyA = contact.getFixtureA().getBody();
		Body bodyB = contact.getFixtureB().getBody();
		if (bodyA == penguinHitBox) {
			onFruitCollected(bodyB);
		} else if (bodyB == penguinHitBox) {
			onFruitCollected(bodyA);
		}
	}

	/**
	 * Spawns one fruit near the penguin every 1200 ms by reposting itself. cancelSpawnCallbacks
	 * stops it.
	 */
	private Runnable spawnFruitTimer = new Runnable() {
		@Override
		public void run() {
			int fruitType = RandomUtil.random(0, fruitDefs.length - 1);
			float x = RandomUtil.random(-FRUIT_SPAWN_ZONE / 2, FRUIT_SPAWN_ZONE / 2);
			createFruit(fruitType, penguinBody.getPosition().x + x);
			spawnFruitHandler.postDelayed(this, FRUIT_DROP_INTERVAL);
		}
	};

	private Runnable spawnIcicleTimer = new Runnable() {
		@Override
		public void run() {
			// Every empty slot is refilled first, so the slot picked below always has a bottom to
			// drop. Its top is brought forward to cover the refilled tip.
			for (Icicle icicle : icicles) {
				if (icicle.bottom == null) {
					icicle.bottom = createIcicleBottom(icicle.type, icicle.top.body.getPosition(), true);
					icicle.top.view.bringToFront();
				}
			}
			int index = RandomUtil.random(0, icicles.length - 1);
			Icicle icicle = icicles[index];
			final Body body = icicle.bottom.body;
			icicle.bottom = null;
			// The body is activated through the world's handler. Clearing the slot here lets the
			// next run refill it.
			world.getHandler().post(() -> body.setActive(true));
			// The next drop comes after a random 2–8 s.
			int nextTime = RandomUtil.random(MIN_ICICLE_DROP_INTERVAL, MAX_ICICLE_DROP_INTERVAL);
			spawnIcicleHandler.postDelayed(this, nextTime);
		}
	};

	private void onFruitCollected(Body fruitBody) {
		// Only fruit and icicle tips carry Boolean user data. Any other body touching the hit box
		// is ignored.
		if (fruitBody.getUserData() == null) {
			return;
		}
		if (!(fruitBody.getUserData() instanceof Boolean)) {
			return;
		}
		final boolean fruit = (boolean)fruitBody.getUserData();
		removeBody(fruitBody);
		getActivity().runOnUiThread(() -> {
			// Contacts still queued when the game ends do not change the score.
			if (state == State.GAME_OVER) return;
			if (fruit) {
				addProgress();
			} else {
				subtractProgress();
			}
		});
	}

	/**
	 * The body leaves the world at once, and its view is removed on the UI thread.
	 */
	private void removeBody(Body body) {
		world.destroyBody(body);
		getActivity().runOnUiThread(() -> box2DView.removeBody(body));
	}

	private void setState(State newState) {
		// Setting the same state twice does nothing, so RUNNING never posts the spawners a second
		// time.
		if (state == newState) {
			return;
		}
		State oldState = state;
		state = newState;
		if (newState == State.INSTRUCTIONS) {
			instructionsStartTime = System.currentTimeMillis();
			instructionsAnimator.start();
			instructionsView.setVisibility(View.VISIBLE);
		} else if (newState == State.RUNNING) {
			// Both spawners post at once whenever the state becomes RUNNING. A resume from PAUSED
			// continues the world and timer, while any other path starts them fresh.
			spawnFruitHandler.post(spawnFruitTimer);
			spawnIcicleHandler.post(spawnIcicleTimer);
			if (oldState == State.PAUSED) {
				world.resume();
				countDownTimer.resume();
			} else {
				world.start();
				countDownTimer.start();
			}
		} else if (newState == State.PAUSED) {
			countDownTimer.pause();
			world.pause();
			cancelSpawnCallbacks();
		} else if (newState == State.GAME_OVER) {
			countDownTimer.cancel();
			cancelSpawnCallbacks();
			world.destroy();
		}
		// Leaving the instructions, whatever the new state, stops their animation and hides them.
		if (oldState == State.INSTRUCTIONS) {
			instructionsAnimator.cancel();
			instructionsView.setVisibility(View.GONE);
		}
	}

	private void subtractProgress() {
		// The score never drops below zero.
		progress = Math.max(progress - 1, 0);
		createScoreLabel("-1", getResources().getColor(R.color.red02));
		updateProgress();
	}

	private void addProgress() {
		progress++;
		createScoreLabel("+1", getResources().getColor(R.color.green02));
		updateProgress();
		// Reaching the level goal stops the game before the finish animation plays.
		if (progress >= getMaxProgress()) {
			setState(State.GAME_OVER);
			onGameFinished();
		}
	}

	private void onGameFinished() {
		getActivity().runOnUiThread(() -> {
			penguinBasketView.setVisibility(View.INVISIBLE);
			penguinView.setImageResource(R.drawable.eiszapfen_game_penguin_finish);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
				// The penguin hops up by 20% of its height. With 5 reverse repeats it moves 6
				// times in 200 ms each, ending where it started after 1.2 s, and then the round
				// finishes as won.
				TranslateAnimation anim = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, -0.2f);
				anim.setDuration(200);
				anim.setRepeatCount(5);
				anim.setRepeatMode(Animation.REVERSE);
				anim.setInterpolator(new DecelerateInterpolator());
				anim.setAnimationListener(new AnimationFinishListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						finishRound(true, null);
					}
				});
				penguinView.startAnimation(anim);
			} else {
				finishRound(true, null);
			}
		});
	}

	private int getMaxTime() {
		// For example, 45 seconds gives 45000 ms, which is both the countdown length and the bar
		// maximum.
		return TIME_SECONDS[getLevel()] * 1000;
	}

	private int getMaxProgress() {
		return MAX_PROGRESS[getLevel()];
	}

	private float getGameGravity() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Gravity grows with screen height relative to width, like the world height in meters
		// does, so a full fall takes about the same time on any screen. For example, at level 0 a
		// 1080×2340 screen gets -0.8 × 2.17 / 1.78 ≈ -0.98.
		float aspectRatio = metrics.heightPixels / (float)metrics.widthPixels;
		return GAME_GRAVITY[getLevel()] * aspectRatio / (16f / 9f);
	}

	private void updateProgress() {
		gameProgressLabel.setText(progress + "/" + getMaxProgress());
		gameProgress.setProgress(progress);
	}

	/**
	 * Runs the action once, after the next layout, and then removes its own listener.
	 */
	private static void onLayouted(View view, Runnable action) {
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				action.run();
			}
		});
	}

	/**
	 * The ring is green up to half the time, then yellow, then red after 0.5 / 0.6 ≈ 83%. With 45
	 * s that is after 22.5 s and after 37.5 s.
	 */
	private static int getCountdownBackgroundResource(float progress) {
		if (progress > 0.5f / 0.6f) {
			return R.drawable.eiszapfen_progress_circle_background_red;
		} else if (progress > 0.5f) {
			return R.drawable.eiszapfen_progress_circle_background_yellow;
		} else {
			return R.drawable.eiszapfen_progress_circle_background_green;
		}
	}

	/**
	 * Maps an icicle bottom drawable to its top image. An unknown id returns 0.
	 */
	private static int getTopHalfOf(int fullBottom) {
		switch (fullBottom) {
		case R.drawable.eiszapfen_game_icicle_bottom_01:
			return R.drawable.eiszapfen_game_icicle_top_01;
		case R.drawable.eiszapfen_game_icicle_bottom_02:
			return R.drawable.eiszapfen_game_icicle_top_02;
		case R.drawable.eiszapfen_game_icicle_bottom_03:
			return R.drawable.eiszapfen_game_icicle_top_03;
		default:
			return 0;
		}
	}
}
