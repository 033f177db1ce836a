package app.components.trace;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ComponentRegistrarProcessor} that wraps the factory of every named component of a registrar, so that the
 * component is created inside a trace section named after the component.
 */
public class ComponentTracer implements ComponentRegistrarProcessor {

  /**
   * Returns the registrar's components. Every component with a non-null name is replaced by a
   * copy whose factory runs through {@link #runWithTrace}; components without a name are
   * passed through unchanged.
   */
  @Override
  public List<Component<?>> processRegistrar(ComponentRegistrar registrar) {
    List<Component<?>> componentRegistrars = new ArrayList<>();
    for (Component<?> component : registrar.getComponents()) {
      final String name = component.getName();
      if (name != null) {
        // `component` is reassigned on the next line, so the lambda captures this final copy
        // instead. The traced call therefore still reaches the registrar's original component
        // rather than its replacement.
        final Component component_f = component;
        component = component_f.withFactory(c -> runWithTrace(name, component_f, c));
      }
      // Components keep the registrar's order. Components without a name are added as they came
      // in.
      componentRegistrars.add(component);
    }
    return componentRegistrars;
  }

  /**
   * Invokes a component's factory inside a trace section named {@code componentName}. The
   * section is closed in a {@code finally} block, so it is closed even if the factory throws.
   *
   * @param componentName the trace name
   * @param component the original component whose factory is invoked
   * @param componentContainer the container passed to the factory
   */
  public static Object runWithTrace(
      String componentName, Component<?> component, ComponentContainer componentContainer) {
    try {
      // The section is entered before the factory runs, so anything the factory creates is counted
      // inside it.
      TraceStack.push(componentName);
      return component.getFactory().create(componentContainer);
    } finally {
      TraceStack.pop();
    }
  }
}
