package com.zf.socialgamingnetwork;

/**
 * What the engine reaches as its game network ("gameNetwork"); it calls the implementation's
 * methods directly, so the interface names none.
 */
public interface GameNetworkService
{
}
