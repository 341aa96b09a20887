package com.obdator.engine.httplib.m

/* The cloud services (auth and AR20); their pins are learned from the Public-Key-Pins headers they send. */
class PrimaryHostPinSet : HostPinSet("service.example", emptyArray())
