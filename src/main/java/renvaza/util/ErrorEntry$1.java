package renvaza.util;
