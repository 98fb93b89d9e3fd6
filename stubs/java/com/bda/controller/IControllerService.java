/*
 * Stand-in for the MOGA controller SDK's service interface (a device SDK, not rebuilt here): only
 * its name is used, as the action that finds the controller's service.
 */
package com.bda.controller;

public interface IControllerService
{
}
