package org.renvebex.strata.core.node;

import java.util.List;

import org.renvebex.strata.api.command.Command;

/// A source of {@linkplain org.renvebex.strata.api.command.Command commands}.
public interface CommandSource {

    /// Adds this source's current commands to {@code into}.
    void collectCommands(List<Command> into);

}
