// Stand-in for the heartbeat host framework: a registration of the interfaces a class provides, its dependencies and its factory.
package components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Component<T>
{
    private final Set<Class<? super T>> providedInterfaces;
    private final List<Dependency> dependencies;
    private final ComponentFactory<T> factory;

    private Component(Set<Class<? super T>> providedInterfaces, List<Dependency> dependencies, ComponentFactory<T> factory)
    {
        this.providedInterfaces = Collections.unmodifiableSet(providedInterfaces);
        this.dependencies = Collections.unmodifiableList(dependencies);
        this.factory = factory;
    }

    @SafeVarargs
    public static <T> Builder<T> builder(Class<T> anInterface, Class<? super T>... additionalInterfaces)
    {
        return new Builder<>(anInterface, additionalInterfaces);
    }

    public Set<Class<? super T>> getProvidedInterfaces()
    {
        return providedInterfaces;
    }

    public List<Dependency> getDependencies()
    {
        return dependencies;
    }

    public ComponentFactory<T> getFactory()
    {
        return factory;
    }

    public static final class Builder<T>
    {
        private final Set<Class<? super T>> providedInterfaces = new LinkedHashSet<>();
        private final List<Dependency> dependencies = new ArrayList<>();
        private ComponentFactory<T> factory;

        private Builder(Class<T> anInterface, Class<? super T>[] additionalInterfaces)
        {
            providedInterfaces.add(anInterface);
            providedInterfaces.addAll(Arrays.asList(additionalInterfaces));
        }

        public Builder<T> add(Dependency dependency)
        {
            dependencies.add(dependency);
            return this;
        }

        public Builder<T> factory(ComponentFactory<T> factory)
        {
            this.factory = factory;
            return this;
        }

        public Component<T> build()
        {
            return new Component<>(new LinkedHashSet<>(providedInterfaces), new ArrayList<>(dependencies), factory);
        }
    }
}
