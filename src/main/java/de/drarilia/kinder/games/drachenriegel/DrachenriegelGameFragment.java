/*
 * Runs a tap game in which a Box2D world holds rows of fruit with a dragon body lying on top.
 * prepareAndStartGame builds the world and, after the first layout, sets the scale, walls, fruits
 * and dragon and starts stepping. Two seconds later it polls until the dragon is calm, and only
 * then are taps accepted. A tap removes the nearest fruit within 0.5 m, floats a fading "+1" label
 * and counts toward the level's target, and reaching the target schedules a delayed win check.
 * Each physics step redraws the view and smooths the dragon's speed, and if that speed reaches the
 * limit the round fails; isGameRunning is the flag the step listener and the main-thread checks
 * share.
 */
package de.drarilia.kinder.games.drachenriegel;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvivio.animation.AnimationFinishListener;
import de.elvivio.app.FontManager;
import de.drarilia.kinder.R;
import de.drarilia.kinder.box2d.Box2DShapeUtils;
import de.drarilia.kinder.box2d.Box2DWorld;
import de.drarilia.kinder.box2d.Box2DWorldView;
import de.drarilia.kinder.games.LevelsAndRoundsPlus3GameFragment;
import de.drarilia.kinder.games.eiszapfen.RandomUtil;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.collision.shapes.EdgeShape;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;

public class DrachenriegelGameFragment extends LevelsAndRoundsPlus3GameFragment {

    /**
     * Target fruit counts per level, indexed by getLevel(), so the level must be 0 to 4.
     */
    private static final int[] MAX_PROGRESS = new int[] { 5, 8, 10, 12, 15 };

    /**
     * The view's width always spans 3 world meters, so a 1080 px wide view gets 360 px per meter.
     */
    private static final float VIEW_WIDTH = 3f;
    private static final float DRAGON_WIDTH = 2.7f;
    private static final int[] DRAGON_PHASES = new int[] { R.drawable.drachenriegel_game_dragon_position00, R.drawable.drachenriegel_game_dragon_position01, R.drawable.drachenriegel_game_dragon_position02 };
    private static final float MAX_DRAGON_SPEED = 1.1f;
    private static final float GAME_GRAVITY = -9.5f;
    /**
     * These are blend weights for the dragon's smoothed speed: rising speed is taken in at 6% per
     * step and falling speed at 0.4%, so the dragon wakes fast and calms slowly.
     */
    private static final float SMOOTHEN_WAKE_UP_FACTOR = 0.06f;
    private static final float SMOOTHEN_DOZE_OFF_FACTOR = 0.004f;
    /**
     * Also used as the poll interval in checkStartGame.
     */
    private static final int DELAY_CHECK_FINISH_GAME = 1000;
    private static final int FRUIT_ROWS = 10;
    private static final float SCORE_LABEL_WIDTH = 0.3f;
    private static final int SCORE_LABEL_DURATION = 800;

    private DrachenriegelGameObject[] fruitDefs;
    private final Handler uiThread = new Handler(Looper.getMainLooper());
    private View clickArea;
    private Box2DWorld world;
    private Box2DWorldView box2DView;
    private Body dragonBody;
    private ImageView dragonView;
    private float smoothenedDragonSpeed;
    private List<Body> fruits = new ArrayList<>();
    private TextView gameProgressLabel;
    private int progress;
    private boolean isGameRunning;
    /**
     * Starts at 1 because the dragon is first shown with DRAGON_PHASES[1]; it is only changed from
     * checkDragonSleep.
     */
    private int dragonPhase = 1;

    @Override
    protected View createGameView() {
        return wrappedInflater.inflate(R.layout.game_drachenriegel,null,false);
    }

    @Override
    protected void prepareAndStartGame() {
        clickArea = findViewById(R.id.click_area);
        // Every touch is consumed, but a tap counts only on ACTION_DOWN while the game runs and
        // the target is not yet reached.
        clickArea.setOnTouchListener((v, event) ->
        {
            if (isGameRunning && progress < getMaxProgress() && event.getAction() == MotionEvent.ACTION_DOWN)
            {
                onClickGame(event.getX(),event.getY());
            }
            return true;
        });
        gameProgressLabel = findViewById(R.id.game_progress_label);
        box2DView = findViewById(R.id.box2DView);
        // Sizes are zero before layout, so scaling and body setup wait for it, and the listener
        // removes itself so the setup runs once.
        box2DView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                box2DView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float pixelsPerMeter = box2DView.getWidth() / VIEW_WIDTH;
                box2DView.setPixelsPerMeter(pixelsPerMeter);
                setupBounds();
                setupFruitsAndDragon();
                world.start();
                uiThread.postDelayed(() -> checkStartGame(), 2000L);
            }
        });

        // The world exists before the layout callback adds bodies to it.
        Vec2 gravity = new Vec2(0.0f, GAME_GRAVITY);
        world = new Box2DWorld(gravity);
        world.setGameStepListener(() ->
        {
            box2DView.postInvalidate();
            checkDragonSleep();
        });
        updateProgress();
    }

    private void setupBounds()
    {
        // This is half the view height in meters, and the walls sit at that height with edges
        // reaching ±height, so they span floor to top. For a 1080x1920 view it is 1920*3/1080/2 ≈
        // 2.67, so the walls run from 0 to 5.33 m.
        float height = (box2DView.getHeight() * VIEW_WIDTH) / box2DView.getWidth() / 2;
        BodyDef leftWallDef = new BodyDef();
        leftWallDef.position.set(0, height);
        BodyDef rightWallDef = new BodyDef();
        rightWallDef.position.set(VIEW_WIDTH, height);
        BodyDef floorDef = new BodyDef();
        floorDef.position.set(VIEW_WIDTH / 2, 0);
        EdgeShape wallShape = new EdgeShape();
        wallShape.set(new Vec2(0, -height), new Vec2(0, height));
        FixtureDef wallFixtureDef = new FixtureDef();
        wallFixtureDef.shape = wallShape;
        wallFixtureDef.friction = 1f;
        EdgeShape floorShape = new EdgeShape();
        // The floor edge is relative to its center at 1.5 m, so it runs from x = 0 to 3.
        floorShape.set(new Vec2(-VIEW_WIDTH / 2, 0), new Vec2(VIEW_WIDTH / 2, 0));
        FixtureDef floorFixtureDef = new FixtureDef();
        floorFixtureDef.shape = floorShape;
        floorFixtureDef.friction = 1f;

        world.createBody(leftWallDef, wallFixtureDef);
        world.createBody(rightWallDef, wallFixtureDef);
        world.createBody(floorDef, floorFixtureDef);
    }


    /**
     * Fruit size and spacing are scaled by the screen's height-to-width ratio against 16:9, the
     * same factor DrachenriegelGameObject applies to fruit widths.
     */
    private void setupFruitsAndDragon()
    {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float screenHeightWidthRatio = (float) displayMetrics.heightPixels / displayMetrics.widthPixels;
        float screenAspectRatio = 1.7777778f;
        // A 1080x1920 screen gives 0.6 m, so radiusInMeters = 0.3 m.
        float diameterInMeters = screenHeightWidthRatio * 0.6f / screenAspectRatio;
        float radiusInMeters = diameterInMeters / 2f;
        for (int h = 0; h < FRUIT_ROWS; h ++)
        {
            // Rows are spaced by one radius, not one diameter, so a row starts overlapping the row
            // below and settles under gravity; with r = 0.3 the rows sit at y = 0.15, 0.45, 0.75
            // and so on.
            float y = h * radiusInMeters + radiusInMeters / 2f;
            // Odd rows shift right by one radius and lose one column. With d = 0.6 the loop bound
            // is 5 - startX, so even rows hold 5 fruits at x = 0.3 to 2.7 and odd rows hold 4 at x
            // = 0.6 to 2.4.
            int startX = h % 2;
            for (int i = 0; i < VIEW_WIDTH / diameterInMeters - startX; i++)
            {
                float x = diameterInMeters * i + radiusInMeters * startX + radiusInMeters;
                int nr = RandomUtil.random(0, fruitDefs.length - 1);
                Body body = createFruit(nr, x, y);
                fruits.add(body);
            }
        }

        Drawable drawable = getResources().getDrawable(DRAGON_PHASES[1]);
        float dragonHeight = DRAGON_WIDTH * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
        BodyDef dragonDef = new BodyDef();
        dragonDef.type = BodyType.DYNAMIC;
        // The dragon starts centered, resting its lower half on the band the fruit rows occupy.
        dragonDef.position.set(VIEW_WIDTH / 2, radiusInMeters * FRUIT_ROWS + dragonHeight / 2);
        // Four outline points that, with the drawable and DRAGON_WIDTH, define the dragon's convex
        // collision polygon.
        Point p1 = p(0,390);
        Point p2 = p(150,560);
        Point p3 = p(1050, 520);
        Point p4 = p(230, 50);
        PolygonShape convexShape = Box2DShapeUtils.createConvexPolygonShapeFrom(DRAGON_WIDTH, drawable, new Point[] { p1, p2, p3, p4 });
        dragonBody = world.createBody(dragonDef, convexShape, 0.25f);

        dragonView = new ImageView(getContext());
        dragonView.setImageDrawable(drawable);
        box2DView.addView(dragonView, dragonBody, DRAGON_WIDTH);
    }

    private Body createFruit(int id, float x, float y)
    {
        DrachenriegelGameObject fruitDef = fruitDefs[id];
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyType.DYNAMIC;
        bodyDef.position.set(x, y);
        // A random start angle varies how the stack settles.
        bodyDef.angle = (float) (Math.random() * 2 * Math.PI);

        // Each collision shape becomes one fixture on the same body, so a two-part fruit moves as
        // one piece.
        FixtureDef[] fixtures = new FixtureDef[fruitDef.collisionShapes.length];
        for (int i = 0; i < fruitDef.collisionShapes.length; i++)
        {
            FixtureDef bodyFixture = new FixtureDef();
            bodyFixture.density = 1f;
            bodyFixture.friction = 0.99f;
            bodyFixture.shape = fruitDef.collisionShapes[i];
            fixtures[i] = bodyFixture;
        }

        Body body = world.createBody(bodyDef, fixtures);
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(fruitDef.drawableId);
        box2DView.addView(imageView,body,fruitDef.width);
        return body;
    }

    /**
     * The label body is kinematic, so gravity does not act on it; it rises at 2 m/s, about 1.6 m
     * during the 800 ms fade, and the body is removed when the fade ends.
     */
    private Body createScoreLabel(Body body)
    {
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyType.KINEMATIC;
        bodyDef.position.set(body.getPosition());
        bodyDef.linearVelocity.set(0, 2.0f);
        Body scoreLabel = world.createBody(bodyDef);


        TextView labelView = new TextView(getContext());
        labelView.setTextColor(getResources().getColor(R.color.drachenriegel01));
        labelView.setTag("font=comic");
        labelView.setTypeface(labelView.getTypeface(), Typeface.BOLD);
        labelView.setText("+1");
        FontManager.getInstance().overrideFonts(getContext(), labelView);
        box2DView.addView(labelView,scoreLabel,SCORE_LABEL_WIDTH);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1,0); // Change alpha from fully visible to invisible
        alphaAnimation.setDuration(SCORE_LABEL_DURATION);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        alphaAnimation.setAnimationListener(new AnimationFinishListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                removeBody(scoreLabel);
            }
        });
        labelView.startAnimation(alphaAnimation);
        return scoreLabel;
    }


    private void startGame()
    {
        isGameRunning = true;
    }

    /**
     * Re-checks every second until the dragon's speed is at most 0.3, and only then enables taps.
     */
    private void checkStartGame()
    {
        if (getDragonSpeed() > 0.3f)
        {
            uiThread.postDelayed(() -> checkStartGame(), DELAY_CHECK_FINISH_GAME);
        } else
        {
            startGame();
        }
    }

    /**
     * Converts the tap from pixels to meters with y flipped and picks the fruit whose center is
     * closest, within 0.5 m. In a 1080x1920 area, a tap at (540, 960) gives x = 1.5 and y = 5.33 *
     * 0.5 ≈ 2.67.
     */
    private void onClickGame(float x, float y)
    {
        float viewHeightInMeters = getViewHeightInMeters();
        Vec2 clickOnFruit = new Vec2(x * VIEW_WIDTH / clickArea.getWidth(), viewHeightInMeters * (1 - y / clickArea.getHeight()));
        Body fruitToBeRemoved = null;
        float distanceToBeat = 0;
        for (Body fruit : fruits)
        {
            Vec2 center = fruit.getPosition();
            Vec2 distance = center.sub(clickOnFruit);
            float currentDistance = distance.length();
            if (currentDistance < 0.5f && (fruitToBeRemoved == null || currentDistance < distanceToBeat))
            {
                fruitToBeRemoved = fruit;
                distanceToBeat = currentDistance;
            }
        }
        if (fruitToBeRemoved != null)
        {
            onClickFruit(fruitToBeRemoved);
        }
    }

    /**
     * The win is checked a second later, so if the dragon falls in that time the failure clears
     * isGameRunning first and the win does nothing.
     */
    private void onClickFruit(Body body)
    {
        removeFruit(body);
        createScoreLabel(body);
        progress++;
        updateProgress();
        if (progress >= getMaxProgress())
        {
            uiThread.postDelayed(() -> checkGameFinished(), DELAY_CHECK_FINISH_GAME);
        }
    }

    // Synchronized with checkGameFinished, so a wake on the step thread and the win on the UI
    // thread never both run.
    private synchronized void checkDragonSleep()
    {
        if (!isGameRunning)
        {
            return;
        }
        float dragonSpeed = getDragonSpeed();
        // This is an exponential moving average whose weight depends on direction. From a smoothed
        // 0.5, a speed of 1.0 gives 0.5*0.94 + 1.0*0.06 = 0.53, and a speed of 0 gives 0.5*0.996 =
        // 0.498.
        smoothenedDragonSpeed = smoothenedDragonSpeed * (1 - (dragonSpeed > smoothenedDragonSpeed ? SMOOTHEN_WAKE_UP_FACTOR : SMOOTHEN_DOZE_OFF_FACTOR)) + dragonSpeed * (dragonSpeed > smoothenedDragonSpeed ? SMOOTHEN_WAKE_UP_FACTOR : SMOOTHEN_DOZE_OFF_FACTOR);
        final float relevantSpeed =  Math.min(1, smoothenedDragonSpeed / MAX_DRAGON_SPEED);
        // Truncation maps the ratio to phases 0, 1 or 2: below 0.5 gives 0, 0.5 up to just under 1
        // gives 1, and exactly 1 gives 2. For example, a smoothed 0.55 gives 0.5, which is phase
        // 1.
        int newDragonPhase = (int) (relevantSpeed * (DRAGON_PHASES.length - 1));
        if (dragonPhase != newDragonPhase)
        {
            dragonPhase = newDragonPhase;
            // Image changes are posted to the main thread because this method runs in the step
            // listener.
            uiThread.post(() -> {
                dragonView.setImageResource(DRAGON_PHASES[newDragonPhase]);
            });
        }
        // At full speed, clearing the flag stops taps and later checks and blocks a pending win.
        // The fallen image is shown after 0.5 s and the round restarts after 1.5 s.
        if (relevantSpeed >= 1)
        {
            isGameRunning = false;
            uiThread.postDelayed(() ->dragonView.setImageResource(R.drawable.drachenriegel_game_dragon_position03),500);
            uiThread.postDelayed( () -> failAndRestartRound() ,1500);
        }
    }

    private float getDragonSpeed()
    {
        // Linear speed plus 0.75 times the rim speed from rotation. Spinning at 1 rad/s with no
        // linear motion gives 0.75 * 1 * 1.35 ≈ 1.01.
        return dragonBody.getLinearVelocity().length() + 0.75f * Math.abs(dragonBody.getAngularVelocity() * DRAGON_WIDTH / 2);
    }

    /**
     * Only the first of win or fail to clear isGameRunning takes effect.
     */
    private synchronized void checkGameFinished()
    {
        if (isGameRunning)
        {
            finishRound(true, null);
            world.pause();
            isGameRunning = false;
        }
    }

    private float getViewHeightInMeters()
    {
        // Uses the world view's size, not clickArea's.
        return (box2DView.getHeight() * VIEW_WIDTH) / box2DView.getWidth();
    }

    private void removeFruit(Body fruit)
    {
        // Dropping the fruit from the list keeps later taps from selecting it.
        fruits.remove(fruit);
        removeBody(fruit);
    }

    private void removeBody(Body body)
    {
        // The physics body is destroyed at once, while the view is removed on the main thread.
        world.destroyBody(body);
        uiThread.post(() -> {
            box2DView.removeBody(body);
        });
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The fruit definitions need Resources, and setupFruitsAndDragon reads them later when it
        // picks fruits.
        fruitDefs = DrachenriegelGameObject.createFruits(getResources());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        world.resume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        world.pause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        world.destroy();
        // Drops the start, win and fail checks still waiting.
        uiThread.removeCallbacksAndMessages(null);
    }

    private void updateProgress()
    {
        gameProgressLabel.setText(progress + "/" + getMaxProgress());
    }

    private int getMaxProgress()
    {
        return MAX_PROGRESS[getLevel()];
    }

    private static Point p(int x, int y)
    {
        return new Point(x, y);
    }
}
