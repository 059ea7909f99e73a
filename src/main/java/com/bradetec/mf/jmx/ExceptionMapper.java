/*
 * Converts any throwable raised while reflectively invoking MBean code into the exception types a
 * JMX caller expects. It unwraps InvocationTargetException first. It then passes through
 * exceptions that are already JMX types and wraps the rest: reflection failures in
 * ReflectionException, runtime exceptions in RuntimeOperationsException or RuntimeMBeanException,
 * errors in RuntimeErrorException, and anything else in MBeanException. Every path ends in a
 * throw, so callers use it as a terminal statement in a catch block.
 */
package com.bradetec.mf.jmx;

import java.lang.reflect.InvocationTargetException;

import javax.management.MBeanException;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;

final class ExceptionMapper
{
    static void throwMappedException(Throwable t) throws Exception
    {
        // Defaults to wrapping both runtime exceptions and errors.
        throwMappedException(t, true, true);
    }
    
    static void throwMappedException(Throwable t, boolean runtimeThrow, boolean errorThrow) throws Exception
    {
        if (t instanceof InvocationTargetException)
        {
            // The recursive call always throws, so an InvocationTargetException never reaches the
            // checks below; only its target is mapped.
            throwMappedException(((InvocationTargetException)t).getTargetException(), runtimeThrow, errorThrow);
        }

        if (t instanceof ReflectionException)
        {
            throw (Exception)t;
        }
        else if (t instanceof ClassNotFoundException)
        {
            throw new ReflectionException((Exception)t);
        }
        else if (t instanceof InstantiationException)
        {
            throw new ReflectionException((Exception)t);
        }
        else if (t instanceof IllegalAccessException)
        {
            throw new ReflectionException((Exception)t);
        }
        else if (t instanceof NoSuchMethodException)
        {
            throw new ReflectionException((Exception)t);
        }

        else if (t instanceof RuntimeOperationsException)
        {
            throw (Exception)t;
        }
        else if (t instanceof IllegalArgumentException)
        {
            if (runtimeThrow)
            {
                throw new RuntimeOperationsException((RuntimeException)t);
            }
            else
            {
                throw (IllegalArgumentException)t;
            }
        }
        else if (t instanceof IndexOutOfBoundsException)
        {
            if (runtimeThrow)
            {
                throw new RuntimeOperationsException((RuntimeException)t);
            }
            else
            {
                throw (IndexOutOfBoundsException)t;
            }
        }
        else if (t instanceof NullPointerException)
        {
            if (runtimeThrow)
            {
                throw new RuntimeOperationsException((RuntimeException)t);
            }
            else
            {
                throw (NullPointerException)t;
            }
        }

        else if (t instanceof RuntimeMBeanException)
        {
            throw (Exception)t;
        }
        else if (t instanceof RuntimeException)
        {
            if (runtimeThrow)
            {
                throw new RuntimeMBeanException((RuntimeException)t);
            }
            else
            {
                throw (RuntimeException)t;
            }
        }

        else if (t instanceof RuntimeErrorException)
        {
            throw (Exception)t;
        }
        else if (t instanceof Error)
        {
            // errorThrow plays the same role for Errors that runtimeThrow plays for runtime
            // exceptions.
            if (errorThrow)
            {
                throw new RuntimeErrorException((Error)t);
            }
            else
            {
                throw (Error)t;
            }
        }

        else if (t instanceof MBeanException)
        {
            throw (Exception)t;
        }
        else
        {
            throw new MBeanException((Exception)t);
        }

    }
}
