// Stand-in for Mojang's authlib GameProfile (not the real library): only the members the project calls.
package com.mojang.authlib;

import java.util.UUID;

/** A player's id and name. */
public record GameProfile(UUID id, String name) {
}
