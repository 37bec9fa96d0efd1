package de.dalrefen.gov2.jca_provider.service.impl.hsm;

/**
 * The local simulated HSM that signs when the eID HSM cannot (error B0880004): it works on the
 * keys of the simulated HSM ({@link HSMUtimacoSimulatorService}) and hashes the data itself.
 */
public class BOSHSMSimulatorService extends HSMUtimacoSimulatorService
{
}
