package jpos;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.Vector;

/**
 * Focus order given as a list of components. Tab moves along the list and wraps around;
 * components that are hidden, disabled or not focusable are skipped.
 */
public class PosFocusTraversalPolicy extends FocusTraversalPolicy
{
    private final Vector<Component> order;

    public PosFocusTraversalPolicy(Vector<Component> order)
    {
        this.order = new Vector<Component>(order);
    }

    private boolean accepts(Component c)
    {
        return c != null && c.isShowing() && c.isEnabled() && c.isFocusable();
    }

    /**
     * Walks from index start in steps of step (1 or -1), wrapping, until an acceptable component.
     */
    private Component walk(int start, int step)
    {
        int n = order.size();
        for (int i = 0; i < n; i++)
        {
            Component c = order.get(((start + i * step) % n + n) % n);
            if (accepts(c))
                return c;
        }
        return null;
    }

    public Component getComponentAfter(Container root, Component c)
    {
        if (order.isEmpty())
            return null;
        int i = order.indexOf(c);
        return walk(i < 0 ? 0 : i + 1, 1);
    }

    public Component getComponentBefore(Container root, Component c)
    {
        if (order.isEmpty())
            return null;
        // lastIndexOf: a component listed first and last (to close the cycle) steps back from its end
        int i = order.lastIndexOf(c);
        return walk(i < 0 ? order.size() - 1 : i - 1, -1);
    }

    public Component getFirstComponent(Container root)
    {
        return order.isEmpty() ? null : walk(0, 1);
    }

    public Component getLastComponent(Container root)
    {
        return order.isEmpty() ? null : walk(order.size() - 1, -1);
    }

    public Component getDefaultComponent(Container root)
    {
        return getFirstComponent(root);
    }
}
