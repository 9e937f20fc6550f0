package app.parcel;

import M0.m_2;

public interface ValueProvider {

    /**
     * Single abstract method, so implementations may be lambdas.
     */
    public m_2 getMetadata();
}
