package de.drarilia.kinder.box2d;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.jbox2d.callbacks.ContactListener;
import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

/**
 * Owns a dedicated thread. The game loop and every world mutation posted here run on it one after
 * another, so bodies are never created or destroyed during a step.
 */
public class Box2DWorld {

    private final World world;
    private final Box2DGameLoop loop;
    private final HandlerThread thread;
    private final Handler handler;

    private State state;

    /**
     * Transitions: INITIAL to STARTED via start, STARTED and PAUSED via pause and resume.
     * DESTROYED can be entered from any state. Calls that don't match the current state do
     * nothing.
     */
    private enum State {
        INITIAL, STARTED, PAUSED, DESTROYED
    }

    public Box2DWorld(Vec2 gravity) {
        this.world = new World(gravity);
        this.state = State.INITIAL;
        this.thread = new HandlerThread("Box2D thread");
        this.thread.start();
        this.handler = new Handler(thread.getLooper());
        this.loop = new Box2DGameLoop(thread, world);
    }

    public Handler getHandler() {
        return handler;
    }

    public void start() {
        if (state != State.INITIAL) {
            return;
        }
        this.state = State.STARTED;
        loop.start();
    }

    public void resume() {
        if (state != State.PAUSED) {
            return;
        }
        this.state = State.STARTED;
        loop.start();
    }

    public void pause() {
        if (state != State.STARTED) {
            return;
        }
        state = State.PAUSED;
        loop.stop();
    }

    public void destroy() {
        this.state = State.DESTROYED;
        loop.stop();
        // Tasks already queued still run, so their callers are not left waiting; later ones are
        // refused.
        this.thread.quitSafely();
    }

    /**
     * Asynchronous: the body stays in the world until the queued task runs between steps.
     */
    public void destroyBody(Body body) {
        handler.post(() -> {
            world.destroyBody(body);
        });
    }

    /**
     * Blocks the caller until the task has run on the Box2D thread. It must not be called from
     * that thread, because get() would wait on a task queued behind itself. Returns null if
     * interrupted (the interrupt stays set) or after destroy(); an exception from creation is
     * rethrown.
     */
    public Body createBody(BodyDef bodyDef, Shape shape, float density) {
        FutureTask<Body> task = new FutureTask<>(() -> {
            Body body = world.createBody(bodyDef);
            if (shape != null) {
                body.createFixture(shape, density);
            }
            return body;
        });

        // Refused once destroy() has quit the looper: the task would never run.
        if (!handler.post(task)) {
            return null;
        }

        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    /**
     * Same blocking behaviour as the other createBody. A null fixture array creates a body with no
     * fixtures.
     */
    public Body createBody(BodyDef bodyDef, FixtureDef... fixtureDefs) {
        FutureTask<Body> task = new FutureTask<>(() -> {
            Body body = world.createBody(bodyDef);
            if (fixtureDefs != null) {
                for (FixtureDef fixture : fixtureDefs) {
                    body.createFixture(fixture);
                }
            }
            return body;
        });

        // Refused once destroy() has quit the looper: the task would never run.
        if (!handler.post(task)) {
            return null;
        }

        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    public void setGameStepListener(Box2DGameLoop.Listener listener) {
        loop.setListener(listener);
    }

    public void setContactListener(ContactListener contactListener) {
        world.setContactListener(contactListener);
    }

    /**
     * Walks the world's body list. hasNext() only looks ahead and never advances. Bodies added or
     * destroyed on the Box2D thread while iterating can change what getNext() returns.
     */
    public Iterator<Body> bodiesIterator() {
        return new Iterator<Body>() {

            Body current;

            @Override
            public boolean hasNext() {
                return findNext() != null;
            }

            @Override
            public Body next() {
                current = findNext();
                return current;
            }

            private Body findNext() {
                if (current == null) {
                    return world.getBodyList();
                } else {
                    return current.getNext();
                }
            }
        };
    }
}
