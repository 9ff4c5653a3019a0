/*
 * Runs one round of a slingshot game on a Box2D world that is 5 m wide. The player drags the
 * Slingshot to launch an apple over a random barrier chosen by level at a squirrel, and a contact
 * between the apple and the squirrel's hit box ends the round as won. prepareAndStartGame builds
 * the world, the barrier, the squirrel and the slingshot in that order, then starts the simulation
 * once the view has a width. Touch callbacks and the contact listener change the apple body by
 * posting to the world's handler, and view changes go to the UI thread. The step listener puts a
 * missed apple back and lets the player shoot again.
 */
package de.drarilia.kinder.games.apfelschnitz;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import de.elvivio.animation.AnimationFinishListener;
import de.drarilia.kinder.R;
import de.drarilia.kinder.box2d.Box2DShapeUtils;
import de.drarilia.kinder.box2d.Box2DWorld;
import de.drarilia.kinder.box2d.Box2DWorldView;
import de.drarilia.kinder.box2d.DefaultContactListener;
import de.drarilia.kinder.games.LevelsAndRoundsPlus3GameFragment;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.contacts.Contact;

public class ApfelschnitzGameFragment extends LevelsAndRoundsPlus3GameFragment implements Slingshot.SlingshotListener {
    /**
     * Short factory that keeps the outline tables below compact.
     */
    private static final Point p(int x, int y) {
        return new Point(x, y);
    }

    /**
     * Outline points for each barrier, as integer coordinates that setupBarrier passes to
     * Box2DShapeUtils together with the drawable and the barrier's width in meters.
     */
    private static final Point[] BARRIER_00_SHAPE = { p(46, 287), p(372, 287), p(392, 177), p(341, 75), p(162, 0), p(0, 130) };
    private static final Point[] BARRIER_01_SHAPE = { p(0, 227), p(20, 359), p(338, 359), p(359, 233), p(347, 205), p(262, 200), p(277, 58), p(245, 0), p(118, 53) };
    private static final Point[] BARRIER_02_SHAPE = { p(72, 389), p(521, 389), p(584, 269), p(394, 0), p(247, 25), p(72, 176), p(0, 286) };
    private static final Point[] BARRIER_03_SHAPE = { p(0, 509), p(239, 509), p(190, 128), p(203, 46), p(136, 0), p(64, 46), p(82, 129) };
    private static final Point[] BARRIER_04_SHAPE = { p(277, 662), p(405, 662), p(356, 517), p(586, 427), p(644, 190), p(463, 0), p(262, 57), p(105, 193), p(0, 311), p(58, 386), p(285, 494) };
    /**
     * Indexed by getLevel(), so only levels 0 to 4 have a barrier; any other level makes
     * setupBarrier throw ArrayIndexOutOfBoundsException.
     */
    private static final Barrier[] BARRIERS = {
            new Barrier(R.drawable.apfelschnitz_game_barrier_00, BARRIER_00_SHAPE),
            new Barrier(R.drawable.apfelschnitz_game_barrier_01, BARRIER_01_SHAPE),
            new Barrier(R.drawable.apfelschnitz_game_barrier_02, BARRIER_02_SHAPE),
            new Barrier(R.drawable.apfelschnitz_game_barrier_03, BARRIER_03_SHAPE),
            new Barrier(R.drawable.apfelschnitz_game_barrier_04, BARRIER_04_SHAPE),
    };

    private Slingshot slingshot;
    private Box2DWorld world;
    private Box2DWorldView box2DView;
    private Body hitBoxBody;
    /**
     * The launched body is inactive, and so out of the simulation, while it rests or is being
     * stretched; the step and contact listeners test it by identity and isActive.
     */
    private Body appleBody;
    private ImageView appleView;
    private ImageView squirrelView;
    /**
     * Rest position of the apple, (0.7, 0.7) m once setupSlingshotAndApple runs; it is updated in
     * place with set and read by resetApple, onShoot and onStretch.
     */
    private Vec2 appleOrigin = new Vec2();
    /**
     * Written by setupBarrier and read by setupSquirrel, so the barrier must be set up first.
     */
    private float barrierWidth;
    private float barrierX;

    @Override
    protected View createGameView() {
        return wrappedInflater.inflate(R.layout.game_apfelschnitz, null, false);
    }

    /**
     * Horizontal layout in meters: VIEW_WIDTH spans the whole view, SLINGSHOT_AREA_WIDTH is the
     * slingshot's width at the left, SQUIRREL_WIDTH is the squirrel's width, and BARRIER_PADDING
     * is the gap kept on each side of the barrier.
     */
    private static final float BARRIER_PADDING = 0.4f;
    private static final float SQUIRREL_WIDTH = 0.75f;
    private static final float SLINGSHOT_AREA_WIDTH = 0.8f;
    private static final float VIEW_WIDTH = 5.0f;

    @Override
    protected void prepareAndStartGame() {
        box2DView = findViewById(R.id.box2DView);

        // World y points up, so negative y gravity pulls toward the ground line at y = 0.
        Vec2 gravity = new Vec2(0.0f, -9.8f);
        world = new Box2DWorld(gravity);

        world.setContactListener(new DefaultContactListener() {
            @Override
            public void beginContact(Contact contact) {
                Body bodyA = contact.getFixtureA().getBody();
                Body bodyB = contact.getFixtureB().getBody();
                // Box2D does not fix which body owns fixture A, so both orders are checked.
                if (bodyA == appleBody && bodyB == hitBoxBody || bodyA == hitBoxBody && bodyB == appleBody) {
                    ApfelschnitzGameFragment.this.onHitSquirrel();
                }
            }
        });
        // Redraws after each step, then, while the apple is in flight, puts it back once it falls
        // below y = 0, leaves either side (x < 0 or x > 5 m) or nearly stops (speed under 0.01
        // m/s). After a hit the apple is inactive, so this returns early and the slingshot stays
        // disabled.
        world.setGameStepListener(() -> {
            box2DView.postInvalidate();
            if (!appleBody.isActive()) {
                return;
            }
            Vec2 appleBodyPosition = appleBody.getPosition();
            Vec2 appleBodyVelocity = appleBody.getLinearVelocity();
            if (appleBodyPosition.y < 0 || appleBodyPosition.x < 0 || appleBodyPosition.x > VIEW_WIDTH || appleBodyVelocity.length() < 0.01f) {
                resetApple();
                slingshot.setEnabled(true);
            }
        });

        // setupSquirrel reads barrierX and barrierWidth, so this order matters.
        setupBarrier();
        setupSquirrel();
        setupSlingshotAndApple();

        // The scale needs the laid-out width, so the simulation starts only after the first
        // layout, and the listener removes itself so it runs once. For example, a view 1600 px
        // wide gives 320 px per meter.
        box2DView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                box2DView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                box2DView.setPixelsPerMeter(box2DView.getWidth() / VIEW_WIDTH);
                world.start();
            }
        });
    }

    private void setupBarrier() {
        Barrier barrier = BARRIERS[getLevel()];
        Drawable barrierDrawable = getResources().getDrawable(barrier.drawableId);

        // Scale from drawable pixels to world meters
        barrierWidth = barrierDrawable.getIntrinsicWidth() * 0.0023f;
        float barrierHeight = barrierDrawable.getIntrinsicHeight() * 0.0023f;

        float leftPadding = BARRIER_PADDING + SLINGSHOT_AREA_WIDTH;
        float rightPadding = BARRIER_PADDING + SQUIRREL_WIDTH;

        // The centre is kept right of the slingshot area plus padding, and the barrier's right edge
        // leaves rightPadding free. For example, a 1.0 m wide barrier gives leftPadding 1.2, and x
        // is drawn from 1.7 to 3.35.
        barrierX = (float)(leftPadding + (barrierWidth / 2) + Math.random() * (VIEW_WIDTH - leftPadding - barrierWidth - rightPadding));

        BodyDef barrierDef = new BodyDef();
        // Lifts the barrier so half its height plus 0.1 m lies above y = 0; the body type stays
        // the BodyDef default, static.
        barrierDef.position.set(barrierX, (barrierHeight / 2) + 0.1f);

        FixtureDef barrierFixtureDef = new FixtureDef();
        barrierFixtureDef.shape = Box2DShapeUtils.createChainShapeLoopFrom(barrierWidth, barrierDrawable, barrier.collisionShape);
        barrierFixtureDef.friction = 0.6f;
        barrierFixtureDef.restitution = 0.4f;
        barrierFixtureDef.density = 1;

        Body barrierBody = world.createBody(barrierDef, barrierFixtureDef);

        ImageView barrierView = new ImageView(getContext());
        barrierView.setImageDrawable(barrierDrawable);
        box2DView.addView(barrierView, barrierBody);
    }

    private void setupSquirrel() {
        // The squirrel's centre falls between the barrier's right edge plus padding plus half a
        // squirrel and the right edge of the view minus half a squirrel. A 1.0 m barrier at 3.0 m
        // gives 4.275 to 4.625 m. setupBarrier keeps the barrier's right edge at or below 3.85 m,
        // so this range never has negative width.
        float leftPadding = barrierX + barrierWidth / 2 + BARRIER_PADDING + SQUIRREL_WIDTH / 2;
        float rightPadding = SQUIRREL_WIDTH / 2;

        float squirrelX = (float) (leftPadding + Math.random() * (VIEW_WIDTH - leftPadding - rightPadding));

        BodyDef squirrelDef = new BodyDef();
        squirrelDef.position.set(squirrelX, 0.475f);

        // The squirrel body gets no fixture and only carries the image; hits are detected on the
        // separate hit box below.
        Body squirrelBody = world.createBody(squirrelDef);

        squirrelView = new ImageView(getContext());
        squirrelView.setImageResource(R.drawable.apfelschnitz_game_squirrel_position00);
        box2DView.addView(squirrelView, squirrelBody, SQUIRREL_WIDTH);

        // The hit box sits 0.225 m right of and 0.1275 m above the squirrel's position.
        Vec2 hitBoxOffset = new Vec2(0.225f, 0.1275f);

        BodyDef hitBoxBodyDef = new BodyDef();
        hitBoxBodyDef.position.set(squirrelBody.getPosition().add(hitBoxOffset));

        PolygonShape hitBoxShape = new PolygonShape();
        // setAsBox takes half extents, so the hit box is 0.3 m wide and 0.495 m tall.
        hitBoxShape.setAsBox(0.15f, 0.2475f);

        hitBoxBody = world.createBody(hitBoxBodyDef, hitBoxShape, 1);
    }

    private void setupSlingshotAndApple() {
        BodyDef baseBodyDef = new BodyDef();
        baseBodyDef.position.set(0.4f, 0.4f);
        Body baseBody = world.createBody(baseBodyDef);

        Drawable appleDrawable = getResources().getDrawable(R.drawable.apfelschnitz_game_apple);

        // Vec2.add returns a new vector, so the base position stays (0.4, 0.4) and the origin
        // becomes (0.7, 0.7).
        appleOrigin.set(baseBodyDef.position.add(new Vec2(0.3f, 0.3f)));
        BodyDef appleBodyDef = new BodyDef();
        appleBodyDef.type = BodyType.DYNAMIC;
        appleBodyDef.position.set(appleOrigin);
        appleBodyDef.angle = -1;
        // bullet turns on continuous collision for the fast apple, and inactive keeps it from
        // falling until onShoot activates it.
        appleBodyDef.bullet = true;
        appleBodyDef.active = false;

        float appleWidth = 0.09f;
        appleBody = world.createBody(appleBodyDef, Box2DShapeUtils.createBoxShapeFrom(appleWidth, appleDrawable), 1);

        slingshot = new Slingshot(getContext(), this);
        // Back, apple and front views are added in this order, and both slingshot views share the
        // base body and the 0.8 m width.
        box2DView.addView(slingshot.getBack(), baseBody, SLINGSHOT_AREA_WIDTH);

        appleView = new ImageView(getContext());
        appleView.setImageDrawable(appleDrawable);
        box2DView.addView(appleView, appleBody);

        box2DView.addView(slingshot.getFront(), baseBody, SLINGSHOT_AREA_WIDTH);
    }

    private void resetApple() {
        // Deactivating takes the apple out of the simulation; the angle -1 matches its initial
        // body definition.
        appleBody.setActive(false);
        appleBody.setTransform(appleOrigin, -1);
    }

    @Override
    public void onShoot(double dirX, double dirY) {
        // Slingshot's direction is scaled by 9 to a velocity in m/s; for example (0.2, 0.12)
        // becomes (1.8, 1.08).
        final Vec2 v = new Vec2((float)dirX, (float)dirY);
        v.mulLocal(9);

        world.getHandler().post(() -> {
            appleBody.setTransform(appleOrigin, appleBody.getAngle());
            appleBody.setActive(true);
            appleBody.setLinearVelocity(v);
            // Random spin of 5 to 10 rad/s in a random direction.
            float f = Math.random() > 0.5 ? 1 : -1;
            appleBody.setAngularVelocity((float)(1 + Math.random()) * f * 5);
        });

        // Stays off until the step listener resets a missed apple.
        slingshot.setEnabled(false);
    }

    @Override
    public void onStretch(double dirX, double dirY) {
        world.getHandler().post(() -> {
            // While the strip is stretched, the apple is held out of the simulation and placed by
            // hand.
            appleBody.setActive(false);
            // Converts the relative strip end into meters using the front view's size in meters,
            // then scales it by 0.8. A front view 0.8 m wide with dirX -0.13 gives -0.104 m, then
            // -0.0832 m.
            Vec2 worldTangent = new Vec2((float)dirX * box2DView.getWidthInMeters(slingshot.getFront()),
                    (float)dirY * box2DView.getHeightInMeters(slingshot.getFront()));
            worldTangent.mulLocal(SLINGSHOT_AREA_WIDTH);
            double angle = Math.atan2(dirX, dirY) + Math.PI / 2;
            appleBody.setTransform(appleOrigin.add(worldTangent), (float)angle);
        });
    }

    private void onHitSquirrel() {
        // Posted because Box2D does not allow changing bodies inside a contact callback while the
        // world steps.
        world.getHandler().post(() -> {
            appleBody.setActive(false);
        });

        getActivity().runOnUiThread(() -> {
            appleView.setVisibility(View.INVISIBLE);
            squirrelView.setImageResource(R.drawable.apfelschnitz_game_squirrel_position01);

            // Bobs the squirrel up by half its own height. With 5 reverse repeats, the 200 ms move
            // plays 6 times, 1.2 s in all, and ends where it started; only then is the round
            // finished as won.
            TranslateAnimation anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.5f
            );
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
            squirrelView.startAnimation(anim);
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // world is created in prepareAndStartGame, so these lifecycle calls rely on that having
        // run first.
        world.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        world.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        world.destroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads the header background so the resource chosen for the new configuration is shown.
        Drawable background = getResources().getDrawable(R.drawable.plus3_game_img_header_bg);
        ImageView headerBackgroundView = findViewById(R.id.img_headerBackground);
        headerBackgroundView.setImageDrawable(background);
    }

    /**
     * Pairs a barrier drawable with the outline that setupBarrier turns into its fixture.
     */
    private static class Barrier {
        final int drawableId;
        final Point[] collisionShape;

        private Barrier(int drawableId, Point[] collisionShape) {
            this.drawableId = drawableId;
            this.collisionShape = collisionShape;
        }
    }
}
