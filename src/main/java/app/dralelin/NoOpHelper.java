/*
 * Holds one static method whose body is empty, so calling it changes no state and returns at once.
 */
package app.dralelin;

public abstract class NoOpHelper {

    public static void doNothing(){
        // Does nothing
    }
}
