package com.company.product.emulation.services.deploy.ssh;

import lombok.Getter;
import lombok.Setter;

/**
 * Process-wide switch between real and emulated remote deploy behaviour.
 *
 * The flag defaults to {@code true} (production behaviour).
 */
public final class EmulationMode {

	@Getter @Setter
	private static volatile boolean productionMode = true;
}
