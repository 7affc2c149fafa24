// Stand-in for the heartbeat host framework: what a component factory asks for its declared dependencies.
package components;

import java.util.Set;

import inject.Provider;

public interface ComponentContainer
{
    <T> T get(Class<T> anInterface);

    <T> T getQualified(Qualified<T> anInterface);

    <T> Provider<T> getProvider(Class<T> anInterface);

    <T> Set<T> setOf(Class<T> anInterface);
}
