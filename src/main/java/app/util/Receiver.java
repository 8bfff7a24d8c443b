package app.util;

public interface Receiver
{
}
