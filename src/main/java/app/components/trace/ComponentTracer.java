package app.components.trace;

import a9.c_2;
import a9.d_2;
import a9.i_2;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link i_2} that wraps the factory of every named component of a registrar, so that the
 * component is created inside a trace section named after the component.
 */
public class ComponentTracer implements i_2 {

  /**
   * Returns the registrar's components. Every component with a non-null name is replaced by a
   * copy whose factory runs through {@link #runWithTrace}; components without a name are
   * passed through unchanged.
   */
  @Override
  public List<c_2<?>> a(ComponentRegistrar registrar) {
    List<c_2<?>> componentRegistrars = new ArrayList<>();
    for (c_2<?> component : registrar.getComponents()) {
      final String name = component.i();
      if (name != null) {
        // `component` is reassigned on the next line, so the lambda captures this final copy
        // instead. The traced call therefore still reaches the registrar's original component
        // rather than its replacement.
        final c_2 component_f = component;
        component = component_f.t(c -> runWithTrace(name, component_f, c));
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
      String componentName, c_2<?> component, d_2 componentContainer) {
    try {
      // The section is entered before the factory runs, so anything the factory creates is counted
      // inside it.
      TraceStack.push(componentName);
      return component.h().a(componentContainer);
    } finally {
      TraceStack.pop();
    }
  }
}
