/*
 * Gives each of jbox2d's four ContactListener callbacks an empty body. A subclass then overrides
 * only the contact events it needs and still hands the world a complete listener.
 */
package de.drarilia.kinder.box2d;

import org.jbox2d.callbacks.ContactImpulse;
import org.jbox2d.callbacks.ContactListener;
import org.jbox2d.collision.Manifold;
import org.jbox2d.dynamics.contacts.Contact;

/**
 * A ContactListener that does nothing; subclasses override the events they need.
 */
public class DefaultContactListener implements ContactListener {

    @Override
    public void beginContact(Contact contact) {
    }

    @Override
    public void endContact(Contact contact) {
    }

    @Override
    public void preSolve(Contact contact, Manifold oldManifold) {
    }

    @Override
    public void postSolve(Contact contact, ContactImpulse impulse) {
    }
}
