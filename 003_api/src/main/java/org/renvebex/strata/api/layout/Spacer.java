package org.renvebex.strata.api.layout;

import org.renvebex.strata.api.component.Component;

/**
 * A component that takes space but draws nothing, used to push siblings apart inside a flow container.
 */
public interface Spacer extends Component<Spacer> {

}
