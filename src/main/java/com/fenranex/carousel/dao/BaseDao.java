/*
 * Common save, delete, update and lookup contract implemented by the ad, config and record DAOs.
 */
package com.fenranex.carousel.dao;

import java.util.List;

public interface BaseDao<T>
{
    public void save(T entity);
    public void delete(T entity);
    public void update(T entity);
    public T findById(Integer id);
    public List<T> findAll();
    public void deleteAll();

}
