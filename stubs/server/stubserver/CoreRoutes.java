package stubserver;

/** The stand-in server's endpoints of one area; see StubServer. */
final class CoreRoutes {
    private CoreRoutes() {
    }

    static void register(StubServer server) {
    }
}
