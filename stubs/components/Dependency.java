// Stand-in for the heartbeat host framework: one dependency a component declares, what it names and how it is handed over.
package components;

public final class Dependency
{
    private final Qualified<?> anInterface;
    private final boolean set;
    private final boolean directInjection;

    private Dependency(Qualified<?> anInterface, boolean set, boolean directInjection)
    {
        this.anInterface = anInterface;
        this.set = set;
        this.directInjection = directInjection;
    }

    /**
     * The instance itself, which must be registered.
     */
    public static Dependency required(Class<?> anInterface)
    {
        return new Dependency(Qualified.unqualified(anInterface), false, true);
    }

    /**
     * All instances registered under the interface, possibly none.
     */
    public static Dependency setOf(Class<?> anInterface)
    {
        return new Dependency(Qualified.unqualified(anInterface), true, true);
    }

    /**
     * A Provider of the instance, which must be registered.
     */
    public static Dependency requiredProvider(Class<?> anInterface)
    {
        return new Dependency(Qualified.unqualified(anInterface), false, false);
    }

    public static Dependency requiredQualified(Qualified<?> anInterface)
    {
        return new Dependency(anInterface, false, true);
    }

    public Qualified<?> getInterface()
    {
        return anInterface;
    }

    public boolean isSet()
    {
        return set;
    }

    public boolean isDirectInjection()
    {
        return directInjection;
    }

    @Override
    public String toString()
    {
        return "Dependency{" + anInterface + (set ? ", set" : "") + (directInjection ? "" : ", provider") + "}";
    }
}
