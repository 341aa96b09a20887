package com.obdator.engine.httplib.m

/* The API hosts; their pins are learned from the Public-Key-Pins headers they send. */
class SecondaryHostPinSet : HostPinSet("api.example", emptyArray())
