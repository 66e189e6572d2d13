package de.garrinor.core.identity;

import lombok.Getter;
import lombok.Setter;

/**
 * The name and id of this server, as configured.
 */
@Getter
@Setter
public class IdentityServiceImpl implements IdentityService {

    private String name;
    private String id;
}
