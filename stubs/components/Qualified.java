// Stand-in for the heartbeat host framework: a component interface together with the qualifier annotation it is registered under.
package components;

import java.lang.annotation.Annotation;
import java.util.Objects;

public final class Qualified<T>
{
    /**
     * Null for an interface registered without a qualifier.
     */
    private final Class<? extends Annotation> qualifier;
    private final Class<T> anInterface;

    private Qualified(Class<? extends Annotation> qualifier, Class<T> anInterface)
    {
        this.qualifier = qualifier;
        this.anInterface = anInterface;
    }

    public static <T> Qualified<T> qualified(Class<? extends Annotation> qualifier, Class<T> anInterface)
    {
        return new Qualified<>(qualifier, anInterface);
    }

    public static <T> Qualified<T> unqualified(Class<T> anInterface)
    {
        return new Qualified<>(null, anInterface);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Qualified)) {
            return false;
        }
        Qualified<?> other = (Qualified<?>) o;
        return Objects.equals(qualifier, other.qualifier) && anInterface.equals(other.anInterface);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(qualifier, anInterface);
    }

    @Override
    public String toString()
    {
        return qualifier == null ? anInterface.getName() : "@" + qualifier.getName() + " " + anInterface.getName();
    }
}
