package example;

/**
 * The example game's Application: the framework starts from it.
 */
public class HostApp extends com.torsato.SdkApplication {
}
