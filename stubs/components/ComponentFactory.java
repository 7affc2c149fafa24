// Stand-in for the heartbeat host framework: builds a component's instance from its resolved dependencies.
package components;

public interface ComponentFactory<T>
{
    T create(ComponentContainer container);
}
