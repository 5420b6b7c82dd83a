package stubserver;

/** The stand-in server's endpoints of one area; see StubServer. */
final class PayRoutes {
    private PayRoutes() {
    }

    static void register(StubServer server) {
    }
}
