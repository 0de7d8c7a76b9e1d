package io.quarafen.quarafen;

import io.quarafen.stubserver.StubServer;

import org.junit.BeforeClass;

/** What the tests against the backend stand-in share: the server, started in the tests' JVM before their first test. */
public abstract class WithStubServer {
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }
}
