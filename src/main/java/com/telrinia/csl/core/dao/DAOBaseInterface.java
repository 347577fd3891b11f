package com.telrinia.csl.core.dao;

public interface DAOBaseInterface
{
	// Deletes the object with the given id.
	public void delete(int id);

    /**
     * init takes resources ahead of use; in DAOBase, destroy releases them and a second call does
     * nothing.
     */
    public void init();

	public void destroy();
}
