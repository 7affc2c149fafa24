// Stand-in for the heartbeat host framework: hands out an instance when asked, possibly a new one each time.
package inject;

public interface Provider<T>
{
    T get();
}
